/*
 * Holds the state of one phone-only drive: its start and stop reasons, statistics over accepted
 * GPS positions, and time-pruned queues of recent locations and user activities. addLocation keeps
 * about five minutes of locations by their ts values. addUserActivity keeps two minutes of
 * activities, at most one per 9.5 seconds. isStationary walks the locations from newest to oldest.
 * Once stopReason is set, the trip ignores new data and isStationary returns true. Wi-Fi BSSIDs
 * are stored only as shortened hashes, while Bluetooth vehicle addresses are stored as given.
 */
package com.talvario.sdk;

import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.StringUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PhoneOnlyTrip {

    /**
     * Fixed at construction; isStationary uses it to wait out one full GPS window before judging.
     */
    public final long startTime = Clock.now();

    public long endTime;

    public long lastUserActivityDetectedDrivingAtTs;

    // debugging state
    public int gpsCount; //count of accepted GPS positions

    //debugging object - not serialized
    public transient Location gpsStartPosition;
    public transient Location gpsEndPosition;

    public final PhoneOnlyStartReason startReason;
    /**
     * Null while the trip is active; setting it freezes the trip.
     */
    public PhoneOnlyStopReason stopReason;
    public float maxSpeed = 0;
    /**
     * Greatest straight-line distance from the first accepted position, not the length of the
     * path.
     */
    public float maxDistance = 0;
    public boolean phantom;

    public String wifiBssid = null;
    public String btAutoMac = null;

    //goal is to only retain the last 5 minutes - based on the timestamp of the provided locations
    public final transient Deque<Location> recentLocations = new ArrayDeque<>();
    public final transient Deque<UserActivity> userActivities = new ArrayDeque<>();
    /**
     * Lets isStationary log every fifth high-speed rejection at info level and the rest at debug
     * level.
     */
    public int highSpeedLogCount = 0; // how often we've logged hi speed

    /**
     * Hash of the Wi-Fi BSSID at start; isSameWifiBssid compares against wifiBssid, not this
     * field.
     */
    public final String bssidHash;

    public PhoneOnlyTrip(PhoneOnlyStartReason startReason, String wifiBssid,
                         String btAutoMac) {
        this.startReason = startReason;

        if (wifiBssid != null) {
            this.bssidHash = StringUtils.getShortenedString(StringUtils.hash(wifiBssid));
        }else{
            this.bssidHash = null;
        }
        this.btAutoMac = btAutoMac;
    }

    public boolean isActive() {
        if (stopReason == null) {
            return true;
        } else {
            return false;
        }
    }

    public void addLocation(Location aGpsTuple) {
        if (!isActive()) {
            return;
        }

        if (aGpsTuple == null) {
            return;
        }

        // Positions with acc above 100 affect none of the statistics or queues.
        if (aGpsTuple.acc > 100) {
            return; // ignore inaccurate positions
        }

        gpsCount++;
        if (gpsStartPosition == null) {
            gpsStartPosition = aGpsTuple;
        } else {
            // Example: a first fix at A, a later fix 300 m away and then one 50 m away leave
            // maxDistance at 300.
            float distance = gpsStartPosition.distanceTo(aGpsTuple);
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        gpsEndPosition = aGpsTuple;

        if(aGpsTuple.sp > maxSpeed) {
            maxSpeed = aGpsTuple.sp;
        }

        recentLocations.add(aGpsTuple);

        // prune out old readings from queue, last few minutes
        long pruneTs = aGpsTuple.ts-TimeUnit.MINUTES.toMillis(5); // timestamp based pruning
        while (!recentLocations.isEmpty()) {
            Location first = recentLocations.getFirst();
            if (first.ts<pruneTs) {
                recentLocations.removeFirst();
            } else {
                break;
            }
        }
    }

    public boolean hasWifiEnv() {
        boolean hasEnv = wifiBssid!=null;

        CLog.v("PhoneOnlyTrip", "hasWiFiEnv: " + hasEnv);
        return hasEnv;
    }

    /**
     * The caller must pass a non-null activity, because its ts is read before any check.
     */
    public void addUserActivity(UserActivity latest) {
        if (!isActive()) {
            return;
        }

        // clean up - trim queue, only retain last 2 minutes
        long pruneTs = latest.ts-TimeUnit.MINUTES.toMillis(2); // timestamp based pruning
        while (!userActivities.isEmpty()) {
            UserActivity first = userActivities.getFirst();
            if (first.ts<pruneTs) {
                userActivities.removeFirst();
            } else {
                break;
            }
        }

        // now filter superfluous activities at 10s intervals
        UserActivity last = userActivities.peekLast();
        // A newer sample less than 9500 ms after the last one replaces it. Samples at 0 s, 5 s and
        // 12 s therefore collapse to the 12 s one, which keeps the detector's per-activity score
        // from piling up in bursts.
        if (last!=null && latest.ts-last.ts <9500) {
            userActivities.removeLast(); // clear last one
        }

        // ok, add latest one
        userActivities.addLast(latest);
    }

    /**
     * Needs at least two locations and a trip older than the GPS window before it can report true.
     */
    public boolean isStationary(DriveDetectorConfig config) {
        if (!isActive()) {
            return true;
        }

        CLog.v("PhoneOnlyTrip", "gpsSize " + recentLocations.size());
        if (recentLocations.size() <= 1) {
            return false;
        }
        final long windowMs = config.recentGpsWindowMs;
        CLog.v("PhoneOnlyTrip", "age " + getTripAgeMs() + " min=" + windowMs);
        if (getTripAgeMs() < windowMs) {
            //wait for recent window size before checking for stationary
            return false;
        }

        double maxD = 0;
        Location lastLoc = recentLocations.getLast(); // last is most recent

        // Newest first. Any point farther than stopRecentDistanceMeters from the newest, or any
        // speed above 5.36, means the phone is moving. The walk ends after the first point more
        // than one window older than the newest, and that point is checked too.
        Iterator it = recentLocations.descendingIterator();
        while (it.hasNext()) {
            Location aGpsTuple = (Location) it.next();
            double distanceM = aGpsTuple.distanceTo(lastLoc);
            if (distanceM > config.stopRecentDistanceMeters) {
                CLog.d("PhoneOnlyTrip", "isStationary: " + distanceM + " > " + config.stopRecentDistanceMeters);
                return false;
            }
            if (distanceM > maxD) {
                maxD = distanceM;
            }
            // recent high speed - not stationary
            if (aGpsTuple.sp > 5.36f) {
                String description = "isStationary: SP " + aGpsTuple.sp + " > " + 5.36f;
                if (++highSpeedLogCount == 5) {
                    CLog.i("PhoneOnlyTrip", null, description, null);
                    highSpeedLogCount = 0;
                } else {
                    CLog.d("PhoneOnlyTrip", description);
                }
                return false;
            }
            // check if any readings were at least windowMs ago - we have enough depth - sufficient
            // until then
            if (lastLoc.ts - aGpsTuple.ts > windowMs) {
                // GPS positions go back beyond the window so stationary
                break; // out of loop
            }
        }

        CLog.i("PhoneOnlyTrip", null, "isStationary: maxD=" + maxD, null);
        return true;
    }

    private long getTripAgeMs() {
        return (Clock.now() - startTime);
    }

    /**
     * Hashes the current BSSID the same way setWifiBssid does, so two hashed values are compared.
     */
    public boolean isSameWifiBssid(String currentBssid) {
        if (wifiBssid == null) {
            // no prior info
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "no prior info", null);
            return false;
        }
        // remove unique identifier
        String apBssid = StringUtils.getShortenedString(StringUtils.hash(currentBssid));
        if (wifiBssid.equals(apBssid)) {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "still connected to " + wifiBssid, null);
            return true;
        } else {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "not connected to " + wifiBssid, null);
            return false;
        }
    }

    /**
     * False whenever either address is null.
     */
    public boolean isSameBtVehicle(String bluetoothMac) {
        if (bluetoothMac != null && btAutoMac != null) {
            return btAutoMac.equals(bluetoothMac);
        }
        return false;
    }

    public void setBtVehicle(String bluetoothMac) {
        // Keeps the first vehicle seen, so a different vehicle connecting later does not replace
        // it.
        if (bluetoothMac != null && btAutoMac == null) {
            CLog.i("PhoneOnlyTrip", null, "Setting btVehicle " + bluetoothMac, null);
            this.btAutoMac = bluetoothMac;
        }
    }

    public void setWifiBssid(String bssid) {
        if (bssid != null) {
            // remove unique identifier
            String apBssid = StringUtils.getShortenedString(StringUtils.hash(bssid));
            wifiBssid = apBssid;
            CLog.i("PhoneOnlyTrip", null, "setWiFiBssid: connected " + wifiBssid, null);
        } else {
            wifiBssid = null;
            CLog.i("PhoneOnlyTrip", null, "setWiFiBssid: not connected", null);
        }
    }

    @Override
    public String toString() {
        return "PhoneOnlyTrip{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", lastUserActivityDetectedDrivingAtTs=" + lastUserActivityDetectedDrivingAtTs +
                ", gpsCount=" + gpsCount +
                ", gpsStartPosition=" + gpsStartPosition +
                ", gpsEndPosition=" + gpsEndPosition +
                ", startReason=" + startReason +
                ", stopReason=" + stopReason +
                ", maxSpeed=" + maxSpeed +
                ", phantom=" + phantom +
                ", bssid=" + wifiBssid +
                ", gps=" + (recentLocations==null?"null":recentLocations.size()) +
                ", btAutoMac=" + btAutoMac +
                '}';
    }

}
