/*
 * Tracks one phone-only drive from an automatic start to an automatic stop. notifyAutoStart
 * creates a PhoneOnlyTrip and broadcasts a start tuple, then addLocation and addUserActivity feed
 * that trip while it is open. performInDriveChecks calls checkStopReason, which tries its checks
 * in a fixed order, and passes any non-null reason to notifyAutoStop. notifyAutoStop informs the
 * listener, broadcasts a stop tuple and clears the trip. Two values persist between calls:
 * lastGpsTs, and trafficStartTs, the traffic timer that detectDriveStop sets and that every
 * broadcast resets.
 */
package com.talvario.sdk;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.cms.types.DetectedActivityType;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;

import java.util.concurrent.TimeUnit;

public class PhoneOnlyStopDetector extends TagControllerBase {


    /**
     * Receives stopTrip when a stop reason is found for a trip that is still open.
     */
    public final PhoneOnlyStartDetector listener;
    public final BtAutoManager deviceIds;
    public final BatteryMonitor batteryMonitor;
    public final LocationEnvironment airplaneModeChecker;
    public final ConnectionManager connectionManager;
    public final LocalBroadcastManager broadcastManager;
    public final DriveDetectorConfig config;

    /**
     * Clock time when the last location was accepted, or when the current trip started;
     * receivedRecentGps measures its age.
     */
    public long lastGpsTs = -1;
    public long trafficStartTs = -1; // time at which traffic monitor was started, or -1

    /**
     * Null before the first start and after each stop; the check methods below dereference it and
     * rely on isTripOpen having been checked first.
     */
    public PhoneOnlyTrip trip = null;

    public PhoneOnlyStopDetector(PhoneOnlyStartDetector listener,
                                 BtAutoManager deviceIds,
                                 BatteryMonitor batteryMonitor,
                                 ConnectionManager connectionManager,
                                 LocationEnvironment airplaneModeChecker,
                                 LocalBroadcastManager broadcastManager,
                                 DeviceEventsManager deviceExternalEvents,
                                 DriveDetectorConfig config) {
        super();

        this.listener = listener;
        this.deviceIds = deviceIds;
        this.batteryMonitor = batteryMonitor;
        this.airplaneModeChecker = airplaneModeChecker;
        this.connectionManager = connectionManager;
        this.broadcastManager = broadcastManager;
        this.config = config;
    }

    /**
     * A window of zero or less turns this check off. Example with a window of 120000 ms and
     * lastGpsTs 1000: at now 100000 the age is 99000, so the drive continues; at now 200000 the
     * age is 199000, which is logged as 199s and ends the drive.
     */
    private boolean receivedRecentGps(long now) {
        long gpsMaxAgeMs = config.recentGpsWindowMs;
        if (gpsMaxAgeMs <= 0) {
            return true;
        }
        long age = now - lastGpsTs;
        if (age < gpsMaxAgeMs) {
            CLog.d("PhoneOnlyStopDetector", "receivedRecentGps: recently received location or drive recently started, elapsed=" + age);
            return true;
        }

        long ageSec = age / 1000;
        CLog.i("PhoneOnlyStopDetector", null, "receivedRecentGps: no location for " + ageSec + "s so stopping drive", null);
        return false;
    }

    /**
     * Needs more than three recent locations, then looks for four consecutive readings with sp
     * above 90. Example: speeds 95, 95, 10, 95, 95, 95, 95 reset the counter at 10 and reach four
     * on the last reading.
     */
    private boolean isTooFast() {
        if (trip.recentLocations.size() <= 3) {
            return false;
        }

        int airplaneSpeedCount = 0;
        for (Location aGpsTuple : trip.recentLocations) {
            if (aGpsTuple.sp > 90) {
                airplaneSpeedCount++;
                if (airplaneSpeedCount > 3) { // require at least 4
                    CLog.i("PhoneOnlyStopDetector", null, "airplaneSpeedCount= " + airplaneSpeedCount + " - stopping", null);
                    return true;
                }
            } else {
                airplaneSpeedCount = 0; // only consecutive readings count
            }
        }
        return false;
    }

    /**
     * A non-positive stopRecentDistanceMeters turns the stationary check off.
     */
    private boolean isStationary() {
        if (config.stopRecentDistanceMeters <= 0) {
            return false;
        }
        if (trip == null) {
            return false;
        }
        return trip.isStationary(config);
    }

    public void addLocation(Location location) {
        if (!isEnabled()) {
            return;
        }

        if (!isTripOpen()) {
            return;
        }

        // The arrival time on this clock is stored, not the location's own timestamp, so the
        // recency check measures how recently locations were delivered.
        lastGpsTs = Clock.now();
        CLog.v("PhoneOnlyStopDetector", "adding location " + location);
        trip.addLocation(location);
    }

    /**
     * The first matching check wins, so battery, missing GPS, airplane mode, excessive speed and a
     * stationary phone all take precedence over the activity score.
     */
    public PhoneOnlyStopReason checkStopReason() {
        long now = Clock.now();

        String detectedBtVehicle = deviceIds.getConnectedVehicle();
        // setBtVehicle records only the first connected vehicle, so a vehicle that connects
        // mid-trip counts as the same one on this very call.
        trip.setBtVehicle(detectedBtVehicle);

        // True only when the trip's recorded vehicle is connected and the trip has exceeded 5.36
        // in speed; in that case the activity-based stop is skipped.
        boolean btAuto = trip.isSameBtVehicle(detectedBtVehicle) && trip.maxSpeed > 5.36f;

        /** check battery first */
        if (!batteryMonitor.checkBatteryOk(true)) {
            batteryMonitor.readBatteryTuple();
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due low battery/power save");
            return PhoneOnlyStopReason.LOW_BATTERY;
        }

        if (!receivedRecentGps(now)) {
            return PhoneOnlyStopReason.NO_LOCATION;
        }

        if (airplaneModeChecker.isAirplaneModeOn()) {
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due to airplane mode");
            return PhoneOnlyStopReason.AIRPLANE_MODE;
        }

        if (isTooFast()) {
            return PhoneOnlyStopReason.TOO_FAST;
        }

        if (isStationary()) {
            return PhoneOnlyStopReason.DISTANCE;
        }

        // Without a matching Bluetooth vehicle, the activity score decides the stop, and that call
        // can also start or clear the traffic timer.
        if (!btAuto) {
            PhoneOnlyStopReason reason = detectDriveStop(now);
            if (reason!=null) {
                return reason;
            }
        }

        CLog.di("PhoneOnlyStopDetector", "inDriveChecks", "recently received location or drive recently started. BtAuto=" + btAuto, null);
        // Null means the drive continues.
        return null;
    }

    /**
     * A trip counts as open until a stop reason has been set on it.
     */
    public boolean isTripOpen() {
        if (trip == null) {
            return false;
        }
        return trip.stopReason == null;
    }

    public void performInDriveChecks() {
        if (!isEnabled()) {
            return;
        }

        if (!isTripOpen()) {
            return;
        }

        CLog.v("PhoneOnlyStopDetector", "performInDriveChecks");

        if (trip == null) {
            CLog.w("PhoneOnlyStopDetector", "performInDriveChecks: null trip", null);
            return;
        }

        // Only a non-null reason ends the drive; null leaves the trip untouched until the next
        // call.
        PhoneOnlyStopReason stopReason = checkStopReason();
        if (stopReason != null) {
            notifyAutoStop(stopReason);
        }
    }

    public void addUserActivity(UserActivity userActivity) {
        if (!isEnabled()) {
            return;
        }

        if (!isTripOpen()) {
            return;
        }

        // Empty activity samples are dropped, so they never reach the trip's two-minute activity
        // window used for scoring.
        if (userActivity==null || userActivity.activities==null || userActivity.activities.size()==0) {
            CLog.i("PhoneOnlyStopDetector", null, "No activites in tuple, ignoring", null);
            return;
        }
        CLog.v("PhoneOnlyStopDetector", "adding user activity " + userActivity);

        trip.addUserActivity(userActivity);

        // Stamps the time when the most likely activity was driving; nothing else in this code
        // reads it.
        if (userActivity.maxType == DetectedActivityType.IN_VEHICLE) {
            trip.lastUserActivityDetectedDrivingAtTs = Clock.now();
        }
    }

    /**
     * Infers from the mean non-zero speed of the recent GPS positions whether we are still driving,
     * e.g. while stationary in traffic.
     */
    private DetectorBelief getSpeedBelief() {
        float speedThreshold = config.trafficGpsSpeedThreshold;
        int nonzeroThreshold = config.trafficGpsNonzeroThreshold;
        DetectorBelief estimate = DetectorBelief.ND;
        float sum = 0.0f;
        int count = 0;
        // Zero speeds count toward totalSamples but not toward the mean.
        int totalSamples = trip.recentLocations.size();
        String description;

        for (Location aGpsTuple : trip.recentLocations) {
            float sp = aGpsTuple.sp;
            if (sp != 0) {
                sum += sp;
                ++count;
            }
        }

        // Too few non-zero speeds gives no belief that the drive continues. Example with a
        // non-zero threshold of 3 and a speed threshold of 5: speeds 0, 0, 4, 6, 8 give count 3
        // and sum 18, so the mean is 6 and the result is DR.
        if (count < nonzeroThreshold) {
            description = "nonz: " + count + "/" + totalSamples;
        } else {
            float meanSpeed = sum / count;
            description = "nona: " + meanSpeed + " " + sum + " " + count + " " + totalSamples;
            estimate = meanSpeed >= speedThreshold ? DetectorBelief.DR : DetectorBelief.ND;
        }

        if (DetectorBelief.DR != estimate) {
            CLog.i("PhoneOnlyStopDetector", null, description, null);
        } else {
            CLog.d("PhoneOnlyStopDetector", description);
        }
        return estimate;
    }

    /**
     * If the trip was already stopped, the listener is skipped, but the stop tuple is still
     * broadcast and the trip is cleared.
     */
    public void notifyAutoStop(PhoneOnlyStopReason reason) {
        if (trip == null) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: no known trip");
            return;
        } else if (trip.stopReason != null) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: existing trip already stopped");
        } else {
            listener.stopTrip(trip, reason);
        }
        broadcastTuple(StartStopTuple.getAutomaticStop(trip.phantom, reason));

        trip = null;
    }

    /**
     * Any previous trip is replaced here without a stop notification.
     */
    public void notifyAutoStart(PhoneOnlyStartReason reason) {
        if (!isEnabled()) {
            return;
        }

        broadcastTuple(StartStopTuple.getAutomaticStart(reason));
        CLog.v("PhoneOnlyStopDetector", "notifyAutoStart " + reason);

        /** lastGpsTs is initialised here to the time of the start and not when the first
         * position is received, so that a low GPS rate does not immediately trigger a no-gps stop. */
        lastGpsTs = Clock.now();

        // The raw Wi-Fi BSSID is passed in, and the trip stores only a shortened hash of it.
        trip = new PhoneOnlyTrip(reason, connectionManager.getWiFiBssid(), deviceIds.getConnectedVehicle());
    }

    private void broadcastTuple(StartStopTuple tuple) {
        // Each start and stop resets the traffic timer, so one drive's traffic state never carries
        // into the next.
        trafficStartTs = -1; // start traffic detection anew
        // broadcast for interested external entities
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        LocalBroadcastManager senderToUse = broadcastManager;
        // Without a broadcast manager, the tuple is silently not sent.
        if (senderToUse != null) {
            senderToUse.sendBroadcast(intent);
        }
    }

    /**
     * Implement basic algorithm to infer when going to stop driving
     */
    public PhoneOnlyStopReason detectDriveStop(long now) {
        // Each retained activity adds 100 minus its in-vehicle confidence, minus bEndSec, plus a
        // weighted term for its top activity. Example: confidence 20 and bEndSec 30 give 50. A
        // STILL top activity at 80 with stillZThreshold 60 and stillUpWeight 1 then adds 20,
        // giving 70. Top activities not listed below, such as IN_VEHICLE, add nothing beyond the
        // base.
        float s_stop = 0;
        for (UserActivity activity : trip.userActivities) {
            float s_iv = 100.0f - activity.inVehicleConfidence;
            s_iv -= config.bEndSec;
            DetectedActivityType maxActivity = activity.maxType;
            float maxActivityConfidence = activity.maxConfidence;

            if (maxActivity == DetectedActivityType.STILL) {
                if (maxActivityConfidence >= config.stillZThreshold) {
                    s_iv += config.stillUpWeight * (maxActivityConfidence - config.stillZThreshold);
                } else {
                    s_iv += config.stillDownWeight * (config.stillZThreshold - maxActivityConfidence);
                }
            } else if (maxActivity == DetectedActivityType.ON_FOOT) {
                s_iv += config.onFootWeight * maxActivityConfidence;
            } else if (maxActivity == DetectedActivityType.ON_BICYCLE) {
                s_iv += config.onBicycleWeight * maxActivityConfidence;
            } else if (maxActivity == DetectedActivityType.TILTING) {
                s_iv += config.tiltingWeight * maxActivityConfidence;
            } else if (maxActivity == DetectedActivityType.UNKNOWN) {
                s_iv += config.unknownWeight * maxActivityConfidence;
            }
            s_stop += s_iv;
        }

        CLog.d("PhoneOnlyStopDetector", "s_stop=" + s_stop + " s_thr_e=" + config.stopThresholdEndSec + " traffic_S_THR=" + config.trafficThresholdSec);

        // Negative totals are clamped so that they fall into the no-traffic band below.
        if (s_stop < 0) {
            s_stop = 0;
        }
        // There are three bands. Example with a stop threshold of 200 and a traffic threshold of
        // 100: a score of 150 starts the traffic timer, and a later 250 is judged by how long that
        // timer has run.
        if (s_stop >= config.stopThresholdEndSec) {
            // possibly stopped driving or in long traffic jam
            /** traffic monitor not started or only started recently */
            if (trafficStartTs == -1 || now - trafficStartTs <= config.trafficRampThreshold) {
                if (trafficStartTs != -1) {
                    CLog.v("PhoneOnlyStopDetector", "recent traffic monitor " + (now - trafficStartTs) + " <= " + config.trafficRampThreshold);
                }

                /** recent high speed movement overrides the user activity */
                for (Location aGpsTuple : trip.recentLocations) {
                    // A location above 5.36 whose epoch is less than two minutes before now vetoes
                    // the stop.
                    if (aGpsTuple.sp > 5.36f && now - aGpsTuple.epoch < TimeUnit.MINUTES.toMillis(2)) {
                        CLog.v("PhoneOnlyStopDetector", "detectDriveStop: recent high speed overriding user activity");
                        return null; // still moving there is recent high speed
                    }
                }

                /** user activity indicates the drive has stopped - stop */
                CLog.i("PhoneOnlyStopDetector", null, "detectDriveStop: fast s_stop ramp up in " + (now - trafficStartTs) + " (ms)", null);
                return PhoneOnlyStopReason.USER_ACTIVITY;
            } else {
                // high s_stop and traffic monitor started long ago - decide by speed
                if (getSpeedBelief() == DetectorBelief.ND) {
                    return PhoneOnlyStopReason.SPEED;
                }
                CLog.i("PhoneOnlyStopDetector", null, "detectDriveStop: in traffic", null);
                trafficStartTs = -1; // no point extending this monitor
            }
        } else if (s_stop >= config.trafficThresholdSec) {
            // Only the first entry into the traffic band sets the timer, so it keeps the earliest
            // time.
            if (trafficStartTs == -1) {
                trafficStartTs = now;
            }
        } else {
            // s_stop < stopThreshold (i.e. less than trafficThresholdSec)
            trafficStartTs = -1;  // no traffic detected
        }

        CLog.v("PhoneOnlyStopDetector", "trafficMonitoringStartT=" + trafficStartTs);
        return null;
    }
}
