/*
 * Holds the state of a drive being recorded: its id, start method, last update time, latest
 * location, distance so far and tag identifiers. One constructor starts a new drive from a start
 * tuple. It keeps the tuple's drive id when the id consists of letters, digits and hyphens, and
 * otherwise generates an uppercase random UUID. The other constructor rebuilds a drive from stored
 * values. isRestartable uses lastUpdateTs to decide whether the drive may be resumed.
 */
package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.util.Sp;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates state related to a "recording" drive
 */
public class RecordingDrive {
    public final String driveId;
    public long lastUpdateTs;
    public DriveStartStopMethod startMethod;
    public boolean hasStartLocation;
    public Location currentLocation; // latest, since hasStartLocation was set

    public float tripDistance;
    public final String tagMacAddress;
    public final int tagTripNumber;
    public long sampleCount = 0;

    public RecordingDrive(StartStopTuple startTuple, String tagMacAddress, int tagTripNumber, int maxTagRssi) {
        // Example: an id such as abc-123 is kept, while abc_123 fails the character check and a
        // new UUID is generated.
        if (startTuple.driveId != null && isValidDriveId(startTuple.driveId)) {
            CLog.i("RecordingDrive", null, "Using inputted driveId " + startTuple.driveId, null);
            this.driveId = startTuple.driveId;
        } else {
            this.driveId = UUID.randomUUID().toString().toUpperCase(Locale.US);
        }
        // A new drive starts its downtime clock at construction.
        this.lastUpdateTs = Clock.now();
        this.startMethod = startTuple.method;
        this.hasStartLocation = false;
        this.currentLocation = null;
        this.tripDistance = 0;
        this.tagMacAddress = tagMacAddress;
        this.tagTripNumber = tagTripNumber;
    }

    /**
     * Takes every value as given, with no check on the drive id.
     */
    public RecordingDrive(String driveId, long lastUpdateTs, DriveStartStopMethod method, boolean hasStartPosition, Location gpsTuple, float tripDistance, String tagMacAddress, int tagTripNumber, int tagLocked) {
        this.driveId = driveId;
        this.lastUpdateTs = lastUpdateTs;
        this.startMethod = method;
        this.hasStartLocation = hasStartPosition;
        this.currentLocation = gpsTuple;
        this.tripDistance = tripDistance;
        this.tagMacAddress = tagMacAddress;
        this.tagTripNumber = tagTripNumber;
    }

    public boolean isRestartable() {
        boolean restartable = false;
        try {
            long maxDowntimeMin = 10; // minutes
            // The limit is read from preferences and falls back to 10 minutes.
            maxDowntimeMin = Sp.getPreferenceAsLong(Sp.get(),
                    maxDowntimeMin,
                    "is_restartable_max_minutes",
                    "10");
            // Integer division truncates toward zero. Example: 9 min 59 s gives 9, which is below
            // the default of 10, so the drive is restartable. A last update up to a minute in the
            // future also gives 0. Only a value at least a full minute ahead becomes negative and
            // is rejected.
            long elapsedMin = (Clock.now() - lastUpdateTs) / (60 * 1000);
            restartable = elapsedMin >= 0 && elapsedMin < maxDowntimeMin;
            if (restartable) {
                CLog.i("RecordingDrive", null, "drive is restartable driveId=" + driveId, null);
            } else {
                CLog.i("RecordingDrive", null, "drive is not restartable driveId=" + driveId, null);
            }
        } catch (Exception e) {
            // Any exception leaves the result false.
            CLog.e("RecordingDrive", "isRestartable", e);
        }
        return restartable;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("RecordingDrive [driveId=").append(driveId);
        buf.append(", lastUpdateTS=").append(lastUpdateTs);
        buf.append(", startMethod=").append(startMethod);
        buf.append(", hasStartLocation=").append(hasStartLocation);
        buf.append(", currentLocation=").append(currentLocation);
        buf.append(", tripDistance=").append(tripDistance);
        buf.append(", tagMacAddress=").append(tagMacAddress);
        buf.append(", tagTripNumber=").append(tagTripNumber);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Check if drive ID is made from valid characters
     */
    public static boolean isValidDriveId(String driveIdToTest) {
        //This pattern allows strings with numbers, letters and '-' e.g. 8B6BC96B-54E9-420C-894D-F0B2CB2D6E21
        Pattern r = Pattern.compile("^[a-zA-Z0-9-]+$");
        // Now create matcher object.
        Matcher m = r.matcher(driveIdToTest);
        // The whole string must match and the pattern needs at least one character, so an empty id
        // is rejected.
        return m.matches();
    }

}
