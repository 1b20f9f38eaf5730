package com.talvario.sdk.tuple;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.Clock;
import com.talvario.sdk.clog.JsonEntryEvent;
import com.talvario.sdk.internal.types.EventSource;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.GsonHelper;

/** A request to start (level HIGH) or stop (level LOW) recording a trip. */
public class StartStopTuple implements Parcelable, EventSource {
    public RecordingLevel level;
    public DriveStartStopMethod method;
    public long ts;
    public String driveId;
    public boolean phantom;
    public Double batteryDrainRate;
    public String cannedTripIdentifier;
    public String trigger;

    public StartStopTuple(RecordingLevel level, DriveStartStopMethod method, String trigger) {
        this.level = level;
        this.method = method;
        this.trigger = trigger;
        this.ts = Clock.now();
    }

    public static StartStopTuple getAutomaticStart(PhoneOnlyStartReason reason) {
        return new StartStopTuple(RecordingLevel.HIGH, DriveStartStopMethod.AUTOMATIC, reason == null ? null : reason.name());
    }

    public static StartStopTuple getAutomaticStop(boolean phantom, PhoneOnlyStopReason reason) {
        StartStopTuple t = new StartStopTuple(RecordingLevel.LOW, DriveStartStopMethod.AUTOMATIC, reason == null ? null : reason.name());
        t.phantom = phantom;
        return t;
    }

    public static StartStopTuple getStop(DriveStartStopMethod method) {
        return new StartStopTuple(RecordingLevel.LOW, method, null);
    }

    /** Ends a drive that was interrupted (process died while recording). */
    public static StartStopTuple getInterruptedStop(String driveId) {
        StartStopTuple t = new StartStopTuple(RecordingLevel.LOW, DriveStartStopMethod.FORCED, "INTERRUPTED");
        t.driveId = driveId;
        return t;
    }

    public static StartStopTuple getExternalTripStart(String driveId) {
        StartStopTuple t = new StartStopTuple(RecordingLevel.HIGH, DriveStartStopMethod.MANUAL, "EXTERNAL");
        t.driveId = driveId;
        return t;
    }

    public static StartStopTuple getTagStart() {
        return new StartStopTuple(RecordingLevel.HIGH, DriveStartStopMethod.TAG, null);
    }

    public static StartStopTuple getTagStop() {
        return new StartStopTuple(RecordingLevel.LOW, DriveStartStopMethod.TAG, null);
    }

    @Override
    public JsonEntryEvent toJsonEntryEvent() {
        return new JsonEntryEvent(level == RecordingLevel.HIGH ? EVENT_TYPE_DRIVE_START : EVENT_TYPE_DRIVE_STOP,
                GsonHelper.getGson().toJsonTree(this).getAsJsonObject());
    }

    protected StartStopTuple(Parcel in) {
        String l = in.readString();
        level = l == null ? null : RecordingLevel.valueOf(l);
        String m = in.readString();
        method = m == null ? null : DriveStartStopMethod.valueOf(m);
        ts = in.readLong();
        driveId = in.readString();
        phantom = in.readInt() != 0;
        batteryDrainRate = (Double) in.readValue(Double.class.getClassLoader());
        cannedTripIdentifier = in.readString();
        trigger = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(level == null ? null : level.name());
        dest.writeString(method == null ? null : method.name());
        dest.writeLong(ts);
        dest.writeString(driveId);
        dest.writeInt(phantom ? 1 : 0);
        dest.writeValue(batteryDrainRate);
        dest.writeString(cannedTripIdentifier);
        dest.writeString(trigger);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StartStopTuple> CREATOR = new Creator<StartStopTuple>() {
        @Override
        public StartStopTuple createFromParcel(Parcel in) {
            return new StartStopTuple(in);
        }

        @Override
        public StartStopTuple[] newArray(int size) {
            return new StartStopTuple[size];
        }
    };

    @Override
    public String toString() {
        return "StartStopTuple{level=" + level + ", method=" + method + ", ts=" + ts + ", driveId=" + driveId
                + ", phantom=" + phantom + ", trigger=" + trigger + ", cannedTripIdentifier=" + cannedTripIdentifier + '}';
    }
}
