package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.TagStatusSummary;

/**
 * Status information about a trip being active on the tag.
 */
public class TagTrip extends TagStatusSummary implements Cloneable {
    public Location location;

    /**
     * @param tagMacAddress      tag MAC address used while the tag was connected
     * @param tripCount          trip count value
     * @param tagConnectionCount tag connection count value
     */
    public TagTrip(final String tagMacAddress, final int tripCount, final int tagConnectionCount) {
        super(tagMacAddress, tripCount, tagConnectionCount);
    }

    /**
     * Check that a newly connected tag matches the sessions from this tag.
     *
     * @param tagConnectionCount trip count reported by the new connection
     * @param tagMacAddress      tag MAC address of the new connection
     * @return true if the two tag status objects apply to the same tag
     */
    public boolean matchesConnection(final int tagConnectionCount, final String tagMacAddress) {
        // The argument is compared with tripCount, not with tagConnectionCount.
        if (this.tripCount != tagConnectionCount) {
            CLog.w("TagTrip", "New connection has mismatched trip count: " + this.tripCount + " <> " + tagConnectionCount, null);
            return false;
        }
        // A null argument yields false. A null stored address throws.
        if (!this.tagMacAddress.equals(tagMacAddress)) {
            CLog.w("TagTrip", "New connection has mismatched mac address: " + tagMacAddress + " <> " + this.tagMacAddress, null);
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append("tripCount");
        sb.append('=');
        sb.append(this.tripCount);
        sb.append(", ");
        sb.append("tagConnectionCount");
        sb.append('=');
        sb.append(this.tagConnectionCount);
        sb.append(", ");
        sb.append("tagMacAddress");
        sb.append('=');
        sb.append('\'');
        sb.append(this.tagMacAddress);
        sb.append(']');
        return sb.toString();
    }

    @Override
    public TagTrip clone() {
        // Builds a new instance instead of calling super.clone(). Only location is copied deeply;
        // the other fields pass through the constructor.
        TagTrip ret = new TagTrip(tagMacAddress, tripCount, tagConnectionCount);
        if (location != null) {
            ret.location = location.clone();
        }
        return ret;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Logs only when no location is held. Setting null and then a new location logs again.
        if (this.location == null) {
            CLog.v("TagTrip", "first location for trip=" + location);
        }
        this.location = location;
    }
}
