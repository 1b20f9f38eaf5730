/*
 * Turns broadcasts from the Google Play services location APIs into the SDK's own types and
 * rebroadcasts them through a LocalBroadcastManager. onReceive dispatches on the intent action.
 * Location broadcasts are forwarded directly as an ACTION_LOCATION_RECEIVED intent. Geofence,
 * activity-recognition and activity-transition broadcasts are first parsed by the public get*
 * methods and then wrapped into intents by a CmsProvider. Activity codes are mapped through
 * toDetectedActivityType, which records unknown codes in a static set shared by all instances so
 * that each code is warned about only on its first sighting, and a broadcast that yields nothing
 * to forward is logged and dropped.
 */
package com.talvario.sdk.cms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.cms.types.DetectedActivityType;
import com.talvario.sdk.cms.types.DetectedUserActivity;
import com.talvario.sdk.cms.types.GeofenceEvent;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.cms.types.UserActivityTransition;
import com.talvario.sdk.cms.types.UserActivityTransitionType;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives notifications from Google's CMS and converts them for local Android broadcast.
 *
 */

public class GmsReceiver extends BroadcastReceiver {

    private static final String TAG = "GmsReceiver";

    /**
     * Static, so it outlives each receiver instance and is shared by all of them; it holds every
     * unknown Google activity code already warned about, so later sightings of the same code are
     * not logged again.
     */
    public static Set<Integer> unmatchedActivityTypes = new HashSet<>();
    
    /**
     * Stays null until setLocalBroadcastManager supplies a manager or the first onReceive fetches
     * the application-wide instance; a manager that is already set is never replaced by onReceive.
     */
    public LocalBroadcastManager localBroadcastManager;

    @Override
    public void onReceive(Context context, Intent intentGms) {
        String action = intentGms.getAction();
        // Broadcasts without an action carry nothing to dispatch on and are dropped before any
        // other work.
        if (action == null) {
            return;
        }
        // The action passes through VeracodeKt.stripCrlf before it is matched against the cases
        // below and written into log messages.
        action = VeracodeKt.stripCrlf(action);

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }

        // A fresh CmsProvider is built for each broadcast; here it is used only to build the local
        // intents for geofence and activity events.
        CmsProvider cms = new CmsProvider(context);

        switch (action) {
            case "com.talvario.cmsx.action.ACTION_LOCATION":
                // forward location availability and the latest location locally
                Intent intentLocalLocationAvailable = new Intent("com.talvario.cms.action.ACTION_LOCATION_RECEIVED");
                // Becomes true once either availability or a location is found, so an intent
                // carrying only one of the two extras is still sent.
                boolean sendLocal = false;
                LocationAvailability locAv = LocationAvailability.extractLocationAvailability(intentGms);
                if (locAv != null) {
                    boolean isAvailable = locAv.isLocationAvailable();
                    intentLocalLocationAvailable.putExtra("com.talvario.cms.extra.EXTRA_IS_LOCATION_AVAILABLE", isAvailable);
                    sendLocal = true;
                }
                LocationResult result = LocationResult.extractResult(intentGms);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    Location location = null;
                    int count = locations.size();
                    // Only the newest fix is forwarded: with three locations in the batch, count
                    // is 3 and index 2 is taken, while an empty batch leaves location null.
                    if (count != 0) {
                        location = locations.get(count - 1);
                    }
                    if (location != null) {
                        intentLocalLocationAvailable.putExtra("location", location);
                        sendLocal = true;
                    }
                }
                if (sendLocal) {
                    localBroadcastManager.sendBroadcast(intentLocalLocationAvailable);
                } else {
                    Log.w(TAG, "Not forwarding ACTION_CMSX_LOCATION " + action);
                }
                break;
            case "com.talvario.cmsx.action.ACTION_GEOFENCE":
                GeofenceEvent geofenceEvent = getGeofenceEvent(intentGms);
                // getGeofenceEvent returns null only for a null intent, so a geofence broadcast
                // that carries an error code is still forwarded as an error event.
                if (geofenceEvent == null) {
                    Log.w(TAG, "Not forwarding ACTION_CMSX_GEOFENCE " + action);
                } else {
                    Intent intentLocalGeofence = cms.getGeofenceEventIntent(geofenceEvent);
                    this.localBroadcastManager.sendBroadcast(intentLocalGeofence);
                }
                break;
            case "com.talvario.cmsx.action.ACTION_USER_ACTIVITY":
                UserActivity userActivity = getUserActivity(intentGms);
                if (userActivity == null) {
                    Log.w(TAG, "Not forwarding ACTION_CMSX_USER_ACTIVITY " + action);
                } else {
                    Intent intentLocalAct = cms.getUserActivityIntent(userActivity);
                    this.localBroadcastManager.sendBroadcast(intentLocalAct);
                }
                break;
            case "com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION":
                UserActivityTransition t = getUserActivityTransition(intentGms);
                if (t == null) {
                    Log.w(TAG, "Not forwarding ACTION_CMSX_USER_ACTIVITY_TRANSITION");
                } else {
                    Intent intentLocalUat = cms.getUserActivityTransitionIntent(t);
                    this.localBroadcastManager.sendBroadcast(intentLocalUat);
                }
                break;
            default:
                Log.w(TAG, "Unexpected action " + action);
                break;
        }
    }

    /**
     * A manager set here is used for every later broadcast, because onReceive fetches one itself
     * only while the field is null.
     */
    public void setLocalBroadcastManager(LocalBroadcastManager localBroadcastManager) {
        Log.w(TAG, "setting mLocalBroadcastManager");
        this.localBroadcastManager = localBroadcastManager;
    }

    /**
     * Returns null when the intent holds no recognition result; otherwise it wraps the probable
     * activities minus those whose code maps to UNMATCHED, so the wrapped list may be empty.
     */
    public UserActivity getUserActivity(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult ar = ActivityRecognitionResult.extractResult(intent);
            if (ar == null)  {
                Log.w(TAG, "getUserActivity: null result");
                return null;
            } else {
                return new UserActivity(toUserActivities(ar));
            }
        } else {
            Log.w(TAG, "getUserActivity: no content");
            return null;
        }
    }

    /**
     * Keeps the single converted transition with the greatest elapsed realtime, so events at 3000
     * ms and 5000 ms give the 5000 ms one in either order; on a tie the first one seen wins
     * because the comparison is strict. Returns null when the intent has no result or when no
     * event converts.
     */
    public UserActivityTransition getUserActivityTransition(Intent intent) {
        if (ActivityTransitionResult.hasResult((intent))) {
            ActivityTransitionResult result = ActivityTransitionResult.hasResult(intent) ? ActivityTransitionResult.extractResult(intent) : null;
            if (result == null) {
                Log.w(TAG, "Received Google UAT with null result");
                return null;
            }
            UserActivityTransition output = null;
            // find the latest transition
            for (ActivityTransitionEvent atr : result.getTransitionEvents()) {
                UserActivityTransition current = toUserActivityTransition(atr);
                if (current == null) continue;
                if (output == null || output.elapsedRealtime < current.elapsedRealtime) {
                    if (output != null) {
                        String msg = output + "->" + current;
                    }
                    output = current;
                } else {
                    Log.w(TAG, "Ignoring older transition " + current);
                }
            }
            return output;
        } else {
            return null;
        }
    }

    /**
     * Builds an error event when the intent carries gms_error_code, and otherwise an event holding
     * the request ids of the triggering geofences, the transition and the triggering location; the
     * error code takes precedence even when geofences are present.
     */
    public GeofenceEvent getGeofenceEvent(Intent intent) {
        List<String> geofenceRequestIds = new ArrayList<>();
        if (intent == null) return null;
        // -1 marks an absent extra here, so any error code other than -1 selects the error branch
        // below.
        int errorCode = intent.getIntExtra("gms_error_code", -1);
        int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
        // Only transition codes 1, 2 and 4 are passed on; any other value, including a missing
        // extra, is normalised to -1.
        if (transition != 1 && transition != 2 && transition != 4) {
            transition = -1;
        }
        // triggering geofences arrive as a list of marshalled parcels
        List<Geofence> geofences = GeofencingEvent.fromIntent(intent).getTriggeringGeofences();
        Location triggeringLocation = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
        if (errorCode != -1) {
            return new GeofenceEvent(errorCode);
        } else {
            // A null geofence list yields an event with an empty id list rather than a null
            // result.
            if (geofences != null) {
                for (Geofence geofence : geofences) {
                    geofenceRequestIds.add(geofence.getRequestId());
                }
            }
            return new GeofenceEvent(geofenceRequestIds, transition, triggeringLocation);
        }
    }
    
    /**
     * Keeps the order of getProbableActivities and drops only UNMATCHED types; each activity that
     * is kept is mapped a second time inside toDetectedUserActivity.
     */
    private List<DetectedUserActivity> toUserActivities(ActivityRecognitionResult result) {
        List<DetectedUserActivity> output = new ArrayList<>();
        for (DetectedActivity activity : result.getProbableActivities()) {
            if (toDetectedActivityType(activity.getType()) != DetectedActivityType.UNMATCHED) {
                output.add(toDetectedUserActivity(activity));
            }
        }
        return output;
    }

    private DetectedUserActivity toDetectedUserActivity(DetectedActivity activity) {
        // Confidence is passed through unchanged from the Google result.
        int confidence = activity.getConfidence();
        return new DetectedUserActivity(toDetectedActivityType(activity.getType()), confidence);
    }

    /**
     * Maps Google's DetectedActivity codes one-to-one onto DetectedActivityType and sends any
     * other code to UNMATCHED. toUserActivities then filters UNMATCHED activities out, whereas
     * toUserActivityTransition keeps them.
     */
    private DetectedActivityType toDetectedActivityType(int gmsDetectedActivityType) {
        switch (gmsDetectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return DetectedActivityType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return DetectedActivityType.ON_BICYCLE;
            case DetectedActivity.ON_FOOT:
                return DetectedActivityType.ON_FOOT;
            case DetectedActivity.RUNNING:
                return DetectedActivityType.RUNNING;
            case DetectedActivity.STILL:
                return DetectedActivityType.STILL;
            case DetectedActivity.TILTING:
                return DetectedActivityType.TILTING;
            case DetectedActivity.WALKING:
                return DetectedActivityType.WALKING;
            case DetectedActivity.UNKNOWN:
                return DetectedActivityType.UNKNOWN;
            default:
                // The shared set limits the warning to the first sighting of each unknown code;
                // later sightings take this silent branch.
                if (unmatchedActivityTypes.contains(gmsDetectedActivityType)) {
                    String msg = "getActivityType: unknown activity type " + gmsDetectedActivityType;
                } else {
                    Log.w(TAG, "getActivityType: unknown activity type " + gmsDetectedActivityType);
                    unmatchedActivityTypes.add(gmsDetectedActivityType);
                }
                return DetectedActivityType.UNMATCHED;
        }
    }

    /**
     * Returns null for any transition type other than enter or exit, and getUserActivityTransition
     * skips those events. The time is converted to milliseconds, so 2_500_000_000 ns becomes 2500
     * ms, and an unknown activity code still produces a transition carrying UNMATCHED.
     */
    private UserActivityTransition toUserActivityTransition(ActivityTransitionEvent atev) {
        // convert the event time from nanoseconds to milliseconds
        long t = atev.getElapsedRealTimeNanos()/1_000_000;
        UserActivityTransitionType transitionType;
        switch (atev.getTransitionType()) {
            case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
                transitionType = UserActivityTransitionType.ENTER;
                break;
            case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
                transitionType = UserActivityTransitionType.EXIT;
                break;
            default:
                return null;
        }
        return new UserActivityTransition(transitionType, toDetectedActivityType(atev.getActivityType()), t);
    }

}
