/*
 * A Parcelable record of one geofence callback. It is either a success, holding the triggering
 * fence ids, the transition code and the location, or an error, holding only an error code. Each
 * constructor sets the unused side to fixed defaults (error code 0, or null ids, null location and
 * transition -1), and hasError tells the two apart by the error code. Parceling writes and reads
 * the fields in the same order, and equality covers all four fields.
 */
package com.talvario.sdk.cms.types;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeofenceEvent implements Parcelable {
    public final List<String> triggeringGeofenceIds;
    public final Location triggeringLocation;
    public final int geofenceTransition;
    public final int errorCode;

    public static int GEOFENCE_TRANSITION_ENTER = 1;
    public static int GEOFENCE_TRANSITION_EXIT = 2;
    public static int GEOFENCE_TRANSITION_DWELL = 4;

    public GeofenceEvent (List<String> triggeringGeofenceIds, int geofenceTransition, Location triggeringLocation) {
        this.triggeringGeofenceIds = triggeringGeofenceIds;
        this.geofenceTransition = geofenceTransition;
        this.triggeringLocation = triggeringLocation;
        this.errorCode = 0;
    }

    /**
     * An error event carries no fence data. hasError looks only at the code, so it is true only
     * for a nonzero code.
     */
    public GeofenceEvent (int errorCode) {
        this.triggeringGeofenceIds = null;
        this.geofenceTransition = -1;
        this.triggeringLocation = null;
        this.errorCode = errorCode;
    }

    /**
     * True when any triggering id equals LatLngFence.PARKED_FENCE; error events, whose ids are
     * null, give false.
     */
    public boolean isParkedFence() {
        if(triggeringGeofenceIds == null) {
            return false;
        }

        for(String id : triggeringGeofenceIds) {
            if (LatLngFence.PARKED_FENCE.equals(id)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasError() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }


    /**
     * @return The ids of all the geofences that triggered this event or null on an error.
     */
    public List<String> getTriggeringGeofenceIds() {
        return triggeringGeofenceIds;
    }

    /**
     * Returns 0 for an error event instead of failing on the null list.
     */
    public int getFenceCount(){
        return null == triggeringGeofenceIds ? 0 : triggeringGeofenceIds.size();
    }

    /**
     * @return One of {@link #GEOFENCE_TRANSITION_ENTER}, {@link #GEOFENCE_TRANSITION_EXIT},
     * or {@link #GEOFENCE_TRANSITION_DWELL}.
     */
    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    /**
     * @return The location which triggered this geofence event or null on an error.
     */
    public Location getTriggeringLocation() {
        return triggeringLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (ids, location, error code, transition) must match the Parcel constructor
        // exactly, or fields are read into the wrong places.
        dest.writeStringList(triggeringGeofenceIds);
        dest.writeParcelable(triggeringLocation, flags);
        dest.writeInt(errorCode);
        dest.writeInt(geofenceTransition);
    }

    public static Creator<GeofenceEvent> CREATOR = new Creator<GeofenceEvent>() {
        @Override
        public GeofenceEvent createFromParcel(Parcel in) {
            return new GeofenceEvent(in);
        }

        @Override
        public GeofenceEvent[] newArray(int size) {
            return new GeofenceEvent[size];
        }
    };

    public GeofenceEvent(Parcel in) {
        // Always starts from a new list, so an event parceled with null ids comes back with a list
        // rather than null, and then no longer equals the original.
        triggeringGeofenceIds = new ArrayList<>();
        in.readStringList(triggeringGeofenceIds);
        triggeringLocation = in.readParcelable(Location.class.getClassLoader());
        errorCode = in.readInt();
        geofenceTransition = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeofenceEvent that = (GeofenceEvent) o;
        return errorCode == that.errorCode &&
                geofenceTransition == that.geofenceTransition &&
                Objects.equals(triggeringGeofenceIds, that.triggeringGeofenceIds) &&
                Objects.equals(triggeringLocation, that.triggeringLocation);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal events hash alike.
        int result = triggeringGeofenceIds != null ? triggeringGeofenceIds.hashCode() : 0;
        result = 31 * result + (triggeringLocation != null ? triggeringLocation.hashCode() : 0);
        result = 31 * result + errorCode;
        result = 31 * result + geofenceTransition;
        return result;
    }
}
