package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.cms.types.DetectedActivityType;
import com.talvario.sdk.cms.types.DetectedUserActivity;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.cms.types.UserActivityTransition;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.Sp;

import app.text.TextHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of trips that were only GPS based, and holds info related to detecting when those are phantoms triggered falsely.
 *
 * Also retains enough state to make a reasonable guess at imminent trip start.
 */
public class PhoneOnlyStartDetector {
    private static final String TAG = "PhoneOnlyStartDetector";

    /**
     * Static and mutable, so a change applies to every instance.
     */
    public static long wifiSuppressWindowMs = TimeUnit.MINUTES.toMillis(2);

    public static PhoneOnlyStartDetector instance;

    public final DriveDetectorConfig config;

    public UserActivity lastActivity = null;
    public long geoexitTime = 0;

    // debounce logging
    public DetectorBelief lastBelief;
    public long lastLogTime = -1;
    public boolean lastHasActivity = false;
    public String lastExtra = null;

    public final Deque<PhoneOnlyTrip> trips = new ArrayDeque<>();

    public final Location recentLocations[] = new Location[5];
    public int speedIndex = 0;

    public final ConnectionManager connectionManager;
    public UserActivityTransition lastTransition;

    public PhoneOnlyStartDetector(DriveDetectorConfig config, ConnectionManager connectionManager) {
        this.config = config;
        this.connectionManager = connectionManager;
    }

    /**
     * Synchronized on the class, while the detector methods lock the instance itself.
     */
    public static synchronized PhoneOnlyStartDetector getInstance(Context c) {
        if (instance == null) {
            instance = new PhoneOnlyStartDetector(DriveDetectorConfig.getInstance(c), ConnectionManager.get(c));
        }
        return instance;
    }

    //
    // activity recognition
    //

    public float driveConfidence = 0;
    public int activityStreak = 0;

    private int getActivityStreak() {
        return activityStreak;
    }

    private float getDriveConfidence() {
        return driveConfidence;
    }

    public DetectorBelief belief = DetectorBelief.ND;

    // detect movement based on user activity data
    // NB if there is already an active trip for some reason then the caller should do nothing with this
    public synchronized DetectorBelief detectDriveStartFromActivity(String msg, UserActivity ua) {
        // dedupe
        if (lastActivity != null && lastActivity.isDuplicate(ua)) {
            CLog.v(TAG, "detectDriveStart: dropping duplicate");
            return belief;
        }
        // A duplicate returns the current belief without touching state, and lastActivity is only
        // replaced by non-duplicate samples.
        lastActivity = ua;

        // copy current state
        float s = driveConfidence;
        int c = activityStreak;

        float confidence = ua.inVehicleConfidence;

        boolean isBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

        // when bicycles are recorded, use the higher of the in-vehicle and bicycle confidence
        if (isBicycle) {
            int ridingConfidence = 0;
            // If several ON_BICYCLE entries are present, the last one's confidence is used.
            for(DetectedUserActivity dua : ua.activities){
                if(dua.type == DetectedActivityType.ON_BICYCLE){
                    ridingConfidence = dua.confidence;
                }
            }
            confidence = Math.max(ua.inVehicleConfidence, ridingConfidence);
        }
        // Samples below bSec lower the running confidence. For example, confidence 70 with bSec 50
        // adds 20, and confidence 30 subtracts 20, floored at 0 below.
        float activityDelta = confidence - config.bSec;
        DetectedActivityType type = ua.maxType;

        if (type == DetectedActivityType.IN_VEHICLE || (isBicycle && type == DetectedActivityType.ON_BICYCLE)) {
            c += 1;
        } else {
            c -= 1;
        }

        if (c < 0) c = 0;
        s += activityDelta;
        if (s < 0) s = 0;

        // s has been updated with activityDelta, compute a new belief
        DetectorBelief newBeliefN = computeBelief(s, c, type, isBicycle);
        updateState(s, c, newBeliefN, "ua", ua, msg);
        return newBeliefN;
    }

    public synchronized void setTransition(UserActivityTransition t) {
        lastTransition = t;
    }


    //
    // speed tracking
    //
    private DetectorBelief getBelief() {
        return belief;
    }

    public synchronized DetectorBelief addSpeedSample(String msg, Location loc) {
        // The index moves before the write, so speedIndex always points at the newest sample; the
        // first sample lands in slot 1, not slot 0.
        speedIndex++;
        if (speedIndex >= recentLocations.length) {
            speedIndex = 0;
        }
        recentLocations[speedIndex] = loc;
        CLog.v(TAG, "Adding speed " + loc.sp + " index=" + speedIndex);
        return detectDriveStartFromSpeed(msg);
    }

    private DetectorBelief logSpeedResult(String msg, DetectorBelief belief,
                                  long curTime,
                                  UserActivity ua, String extra) {
        boolean hasUa = ua != null;
        // The last* fields change only on a full log. A repeated result is therefore still fully
        // logged at least once a minute.
        boolean logLowVerbosity = belief == lastBelief
                && hasUa == lastHasActivity
                && ((extra == null && lastExtra == null) || (extra != null && extra.equals(lastExtra)))
                && (curTime - lastLogTime) < TimeUnit.MINUTES.toMillis(1);
        // suppress if same belief, hasUa, and extra in last 1 minute
        if (logLowVerbosity) {
            CLog.v(msg, "logSpeedResult: skipped belief=" + belief + " hasUa=" + hasUa + " extra=" + extra);
        // otherwise fully log
        } else {
            StringBuilder sb = TextHelper.newBuilderFrom("sp [");
            for (int i = 0; i < recentLocations.length; i++) {
                if(recentLocations[i]==null){
                    continue;
                }
                // mark old speeds with -1
                if (Math.abs(curTime - recentLocations[i].ts) > TimeUnit.MINUTES.toMillis(1)) {
                    sb.append("-1");
                    // append the speed
                } else {
                    sb.append(String.format(Locale.US, "%.2f", recentLocations[i].sp));
                    // append an marker if this is the latest speed
                    if (i == speedIndex) {
                        sb.append("*");
                    }
                }
                if (i < (recentLocations.length - 1)) {
                    sb.append(" ");
                }
            }
            sb.append("]");
            if (ua != null) {
                sb.append(" ").append(ua);
            }
            // append the extra text
            if(extra !=null){
                sb.append(" ").append(extra);
            }
            String text = sb.toString();
            CLog.i(msg, null, text,null);
            this.lastBelief = belief;
            this.lastLogTime = curTime;
            this.lastHasActivity = hasUa;
            this.lastExtra = extra;
        }
        return belief;
    }

    private static final float MIN_MS_CAR = 8.94f;
    private static final float MIN_MS_AIRPLANE = 90.0f;

    public synchronized boolean isSpeedWindowFull() {
        for (int i = 0; i < recentLocations.length; i++) {
            if(recentLocations[i]==null){
                return false;
            }
        }
        return true;
    }

    public synchronized DetectorBelief detectDriveStartFromSpeed(String msg) {
        long curTime = Clock.now();

        // drop samples older than a minute
        for (int i = 0; i < recentLocations.length; i++) {
            if (recentLocations[i] == null) {
                continue;
            }
            if (Math.abs(curTime - recentLocations[i].ts) > TimeUnit.MINUTES.toMillis(1)) {
                CLog.v(TAG, "clearing " + i);
                recentLocations[i] = null;
            }
        }

        boolean recordBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

        boolean isWindowFull = isSpeedWindowFull();

        // Activity newer than five minutes whose top type is ON_BICYCLE blocks speed-based starts
        // when bicycles are not recorded.
        if (!isWindowFull) {
            return logSpeedResult(msg, DetectorBelief.ND, curTime, null, null);
        } else if (lastActivity != null
                // return ND if the recent activity was ON_BICYCLE and bicycles aren't recorded
                && (curTime - lastActivity.ts) < TimeUnit.MINUTES.toMillis(5)
                && !recordBicycle
                && lastActivity.maxType == DetectedActivityType.ON_BICYCLE) {
            return logSpeedResult(msg, DetectorBelief.ND, curTime, lastActivity, null);
        }

        int slowCount = 0;
        int carCount = 0;
        int airCount = 0;
        // No null check is needed here: this point is reached only when isSpeedWindowFull found
        // all five slots filled after stale samples were cleared.
        for (int i = 0; i < recentLocations.length; i++) {
            if (recentLocations[i].sp >= MIN_MS_AIRPLANE) {
                airCount++;
            } else if (recentLocations[i].sp >= MIN_MS_CAR) {
                carCount++;
            } else if (recentLocations[i].sp >= 5.36f) {
                slowCount++;
            }
        }

        // Any single airplane-speed sample vetoes the window. Car and slow counts are exclusive,
        // so 1 car sample plus 3 slow ones goes down the slow path.
        if (airCount > 0) {
            // don't activate when traveling by airplane
            return logSpeedResult(msg, DetectorBelief.ND, curTime, null,"airp");
        } else if (carCount > 1) {
            // two or more samples that look like we could be in a car
            // TODO only count the most recent samples
            // TODO sum up how far we've gone
            return logSpeedResult(msg, DetectorBelief.DR, curTime, null,"car");
        } else if (slowCount > 2) {
            // Slow speeds become DR only with corroboration: a streak at the cap within five
            // minutes, or an activity transition under ten minutes old.
            if (lastActivity != null
                    && (curTime - lastActivity.ts) < TimeUnit.MINUTES.toMillis(5)
                    && activityStreak >= config.minInVehicleCount) {
                // some slower evidence that we're driving, and we have recent corroborating user activity
                return logSpeedResult(msg, DetectorBelief.DR, curTime, lastActivity,"slow, ua " + DetectorBelief.DR);
            } else if (lastTransition != null && lastTransition.getAgeInSeconds(Clock.elapsedRealtime()) < 10*60) {
                return logSpeedResult(msg, DetectorBelief.DR, curTime, null,"slow, uaT " + DetectorBelief.DR);
            } else {
                // some slower evidence that we're driving, but not enough on its own to overwrite the AM state
                return logSpeedResult(msg, DetectorBelief.AM, curTime,null,"slow, !ua " + DetectorBelief.AM);
            }
        }
        return logSpeedResult(msg, DetectorBelief.ND, curTime, null," " + DetectorBelief.ND);
    }


    //
    // geoexit
    //

    public synchronized DetectorBelief detectDriveStartOnGeoexit(String msg, boolean updateGeoexit, float wifiDistance) {
        long curTime = Clock.now();
        if (updateGeoexit) {
            // The geoexit time is recorded before the UA checks, so the shouldSuppress Wi-Fi
            // window restarts even when this returns ND.
            geoexitTime = curTime;
        }

        if (lastActivity == null) {
            CLog.i(msg, null,"detectDriveStartOnGeoexit: no UA available", null);
            return DetectorBelief.ND;
        } else if ((curTime - lastActivity.ts) > TimeUnit.MINUTES.toMillis(5)) {
            CLog.i(msg, null,"detectDriveStartOnGeoexit: UA is stale " + lastActivity, null);
            return DetectorBelief.ND;
        }

        // is the user driving right now?
        if (lastActivity.maxType == DetectedActivityType.IN_VEHICLE
            && lastActivity.inVehicleConfidence >= (config.startStopThresholdSec - 10)) {
            CLog.i(msg, null,"detectDriveStartOnGeoexit: driving " + lastActivity, null);
            return DetectorBelief.AM;
        }

        // check distance and activity
        if (config.wifiLossDistance < 0 || wifiDistance <= config.wifiLossDistance) {
            // no check configured, or the distance is not beyond it
        } else if (lastActivity.maxType == DetectedActivityType.IN_VEHICLE
            || lastActivity.maxType == DetectedActivityType.STILL
            || lastActivity.maxType == DetectedActivityType.TILTING) {
            // current activity allows for driving to start

            // check if the user did something else, and disallow
            for(DetectedUserActivity dua : lastActivity.activities){
                switch(dua.type){
                    case ON_BICYCLE:
                    case ON_FOOT:
                    case RUNNING:
                    case WALKING:
                        CLog.i(msg, null,"detectDriveStartOnGeoexit: UA mismatch, WiFiD=" + wifiDistance + " " + lastActivity,null);
                        return DetectorBelief.ND;
                }
            }
            // none of the conflicting activities were found
            CLog.i(msg,null, "detectDriveStartOnGeoexit: UA match, WiFiD=" + wifiDistance + " " + lastActivity,null);
            return DetectorBelief.AM;
        }

        return DetectorBelief.ND;
    }

    private DetectorBelief computeBelief(float s, int c, DetectedActivityType type, boolean isBicycle) {
        DetectorBelief newBeliefN;
        if (s >= config.startStopThresholdSec) {
            // DR needs the threshold reached, a vehicle-type top activity, and a full streak.
            // Because updateState caps the streak, a full streak means exactly minInVehicleCount.
            if (((type == DetectedActivityType.IN_VEHICLE) || (isBicycle && type == DetectedActivityType.ON_BICYCLE)) && c >= config.minInVehicleCount) {
                newBeliefN = DetectorBelief.DR;
            } else {
                newBeliefN = DetectorBelief.AM;
            }
        } else if (s >= config.startMonitorThresholdSec) {
            newBeliefN = DetectorBelief.AM;
        } else {
            newBeliefN = DetectorBelief.ND;
        }
        return newBeliefN;
    }

    public synchronized void reset(String msg, String why) {
        // Zeroes confidence and streak and sets ND. Trip history and recent speeds are left
        // untouched.
        updateState(0, 0, DetectorBelief.ND, "reset " + why, null, msg);
    }

    private void updateState(float s, int c, DetectorBelief belief, String why,
                             UserActivity ua, String msg) {
        // Caps keep driveConfidence within 0..startStopThresholdSec and activityStreak within
        // 0..minInVehicleCount. A long drive therefore cannot bank extra confidence that would
        // delay the drop back to ND.
        if (s > config.startStopThresholdSec) {
            s = config.startStopThresholdSec;
        }
        if (c > config.minInVehicleCount) {
            c = config.minInVehicleCount;
        }

        boolean any = false;
        float oldS = driveConfidence;
        if (oldS != s) {
            driveConfidence = s;
            any = true;
        }
        int oldC = activityStreak;
        if (oldC != c) {
            activityStreak = c;
            any = true;
        }
        DetectorBelief oldBelief = this.belief;
        if (oldBelief != belief) {
            this.belief = belief;
            any = true;
        }
        String details = why +
                " s:" + oldS + "->" + s +
                " c:" + oldC + "->" + c +
                " b:" + oldBelief + "->" + belief +
                (ua != null ? TextHelper.concatWithObject(" ua=", ua) : "");
        if (!any) {
            // don't spam the log for the boring case where nothing changed
            CLog.d(msg, details);
        } else if (oldS >= 10 || s >= 10 || oldC >= 1 || c >= 1 || belief != DetectorBelief.ND || oldBelief != DetectorBelief.ND) {
            // log to info if any are high or are changing
            CLog.i(msg, null, details,null );
        } else {
            // all thresholds are low, only log at verbose to reduce spam
            CLog.v(msg, details);
        }
    }

    public synchronized void stopTrip(PhoneOnlyTrip trip, PhoneOnlyStopReason reason) {
        // The Wi-Fi BSSID and end time must be set before isPhantomTrip runs, because the
        // same-Wi-Fi test reads wifiBssid and the duration is endTime minus startTime.
        trip.setWifiBssid(connectionManager.getWiFiBssid());
        trip.endTime = Clock.now();
        trip.stopReason = reason;
        trip.phantom = isPhantomTrip(trip);
        trips.addLast(trip);
        // Only the newest three trips are kept, so shouldSuppress sees at most three and returns
        // PHANTOM only when all three are phantoms.
        if(trips.size()>3){
            trips.removeFirst();
        }
        CLog.i(TAG,null,"stopTrip " + trip,null);
    }

    public synchronized void addGpsBurst() {
        CLog.d(TAG, "addGpsBurst");
        PhoneOnlyTrip t = new PhoneOnlyTrip(PhoneOnlyStartReason.GPS_BURST,null,null);
        t.phantom = true;
        // A GPS burst counts as a phantom entry in the same three-slot history, so three bursts in
        // a row are enough to suppress.
        trips.addLast(t);
        if(trips.size()>3){
            trips.removeFirst();
        }
    }

    public synchronized void clearPhantomState(String reason) {
        if (trips.isEmpty()) {
            CLog.v(TAG, "clearPhantomState: " + reason);
        } else {
            CLog.i(TAG, null, "clearPhantomState: " + reason,null);
            trips.clear();
        }
    }

    public synchronized PhoneOnlySuppressReason shouldSuppress() {
        // Wi-Fi suppression applies only after wifiSuppressWindowMs has passed since the last
        // recorded geoexit. While geoexitTime is still 0, the elapsed time is Clock.now() itself.
        if (config.isSuppressOnWifiConnection() && connectionManager.getWiFiBssid() != null){
            long sinceGeoExit = Clock.now() - geoexitTime;
            if (sinceGeoExit > wifiSuppressWindowMs) {
                return PhoneOnlySuppressReason.WIFI;
            }
        }

        // A null return means no suppression.
        PhoneOnlyTrip lastTrip = trips.size()==0 ? null : trips.getLast();

        if (lastTrip == null || lastTrip.startTime == 0) {
            CLog.di(TAG, "shouldSuppress", "no recent trip found", null);
            return null;
        }

        // suppress while still on the last trip's Wi-Fi network, otherwise forget the phantom state
        if (config.allowMockPhantoms && lastTrip.hasWifiEnv()) {
            if (lastTrip.isSameWifiBssid(connectionManager.getWiFiBssid())) {
                CLog.di(TAG, "shouldSuppress", "net", null);
                return PhoneOnlySuppressReason.NET;
            }
            clearPhantomState("WIFI_CHANGED");
            return null;
        }

        if (!config.usePhantomDetection) {
            CLog.di(TAG, "shouldSuppress", "phantom suppression disabled", null);
            return null;
        }

        // we need at least 3 trips to base the decision on
        if (trips.size() < 3) {
            CLog.d(TAG, "shouldSuppress: only " + trips.size() + " previous trips");
            return null;
        }

        // check the past 3 trips for phantoms
        for (PhoneOnlyTrip trip : trips) {
            if (!trip.phantom) {
                CLog.d(TAG, "shouldSuppress: non phantom");
                return null;
            }
        }
        CLog.di(TAG, "shouldSuppress", "phantom", null);
        return PhoneOnlySuppressReason.PHANTOM;
    }

    private boolean isPhantomTrip(PhoneOnlyTrip trip) {
        CLog.v(TAG, "classify: usePhantomDetection=" + this.config.usePhantomDetection);

        // don't phantom check a trip that stopped for low battery
        if(trip.stopReason == PhoneOnlyStopReason.LOW_BATTERY){
            return false;
        }
        // Integer seconds, truncated; a trip of 999 ms counts as 0.
        int durationSec = (int)((trip.endTime - trip.startTime) / 1000);
        // minimum duration in seconds before the trip is checked
        int expectedGpsPoints = (int)(config.recentGpsWindowMs / 1000) - 30;

        boolean isSameWifi = trip.bssidHash != null && trip.bssidHash.equals(trip.wifiBssid);
        float gpsPointsPerSecond = 1.f * trip.gpsCount / durationSec;
        TextHelper.logInfoAppended(TextHelper.newBuilderFrom("phantomCheck distance=").append(trip.maxDistance)
                .append(" gpsCoverage=").append(gpsPointsPerSecond)
                .append(" isSameWifi=").append(isSameWifi)
                .append(" duration=").append(durationSec)
                .append(" btAuto="),
                trip.btAutoMac,TAG, null,null);

        // don't phantom check a trip if we activated in an auto BT device
        if (trip.btAutoMac != null) {
            return false;
        // at most one gps point was found and the trip ended on the same wifi
        }else if(trip.gpsCount <=1 && isSameWifi && durationSec > expectedGpsPoints){
            CLog.i(TAG,null,TextHelper.newBuilderFrom("phantom: isSameWifi gpsCount=").append(trip.gpsCount).toString(),null);
            return true;
        // the trip is long enough to check for speeds
        }else if(durationSec > expectedGpsPoints) {
            // the max speed stayed below the configured threshold
            if(config.stopSpeedThreshold > 0 && trip.maxSpeed < config.stopSpeedThreshold){
                CLog.i(TAG,null,TextHelper.newBuilderFrom("phantom: maxSpeed=").append(trip.maxSpeed).toString(),null);
                return true;
            // not enough gps point collected to consider it a real trip
            } else if(gpsPointsPerSecond < 0.1F){
                    CLog.i(TAG, null, "phantom: gpsCoverage " + gpsPointsPerSecond + "<" + 0.1F, null);
                    return true;
            }
        // trip is too short to check for phantoms
        } else {
            CLog.v(TAG, "gpsCoverage<0.1 or durationSec<" + expectedGpsPoints);

        }
        return false;
    }

}
