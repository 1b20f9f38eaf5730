/*
 * Receives HMS broadcasts for location, geofence, activity identification and activity conversion,
 * rebuilds each payload as this SDK's own types, and re-sends the result through a
 * LocalBroadcastManager. onReceive drops intents with no action, strips CR and LF from the action,
 * fills the manager lazily if none was set, and dispatches on four fixed action strings. The
 * geofence, activity and transition branches call public converters that return null when the
 * intent holds nothing usable, and a null result is logged instead of sent. A static set shared by
 * all instances records HMS activity codes that have no matching type.
 */
package com.talvario.sdk.cms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.cms.types.DetectedActivityType;
import com.talvario.sdk.cms.types.DetectedUserActivity;
import com.talvario.sdk.cms.types.GeofenceEvent;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.cms.types.UserActivityTransition;
import com.talvario.sdk.cms.types.UserActivityTransitionType;
import com.huawei.hms.location.ActivityConversionData;
import com.huawei.hms.location.ActivityConversionResponse;
import com.huawei.hms.location.ActivityIdentificationData;
import com.huawei.hms.location.ActivityIdentificationResponse;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;
import com.huawei.hms.location.LocationAvailability;
import com.huawei.hms.location.LocationResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts HMS location, geofence, activity and activity-transition intents into this SDK's types
 * and passes each result to localBroadcastManager.sendBroadcast. Each result goes under the matching
 * com.talvario.cms action.
 */
public class HmsReceiver extends BroadcastReceiver {

    // HMS activity types without a matching DetectedActivityType; each one is logged only once.
    public static Set<Integer> sUnmatchedActivityTypes = new HashSet<>();

    /**
     * Receives every forwarded intent. It stays null until setLocalBroadcastManager is called or
     * onReceive first runs, and once it is filled onReceive never replaces it.
     */
    public LocalBroadcastManager localBroadcastManager;

    /**
     * A manager set here is kept. Otherwise onReceive fills the field from LocalBroadcastManager.getInstance(context) the
     * first time it needs one.
     */
    public void setLocalBroadcastManager(LocalBroadcastManager localBroadcastManager) {
        Log.w("HmsReceiver", "setting mLocalBroadcastManager");
        this.localBroadcastManager = localBroadcastManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action has nothing to dispatch on, so it is dropped before any
        // manager or provider is created.
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Newlines and carriage returns become underscores, so the action logged in the warnings
        // below stays on one line; the four action strings contain neither, so matching is
        // unaffected.
        action = VeracodeKt.stripCrlf(action);
        // The first call without an injected manager takes the context's shared instance and keeps
        // it for later calls.
        if (null == localBroadcastManager)
        {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
        // A provider is built on each call; it turns the converted geofence, activity and
        // transition objects into the intents that are broadcast.
        CmsProvider provider = new CmsProvider(context);
        // Only these four actions are handled; any other action falls through with no broadcast
        // and no log.
        switch (action) {
            case "com.talvario.cmsx.action.ACTION_LOCATION":
                Intent forwardedLocationIntent = new Intent("com.talvario.cms.action.ACTION_LOCATION_RECEIVED");
                // Set once either part of the payload is present, so an intent carrying only
                // availability, only a location, or both is forwarded.
                boolean forward = false;
                final LocationAvailability locationAvailability =
                        LocationAvailability.extractLocationAvailability(intent);
                if (null != locationAvailability) {
                    forwardedLocationIntent.putExtra(
                            "com.talvario.cms.extra.EXTRA_IS_LOCATION_AVAILABLE", locationAvailability.isLocationAvailable());
                    forward = true;
                }
                // Only the result's last location is forwarded; a result whose last location is
                // null adds nothing.
                LocationResult locationResult = LocationResult.extractResult(intent);
                if(null != locationResult) {
                    Location location = locationResult.getLastLocation();
                    if(location != null) {
                        forwardedLocationIntent.putExtra("location", location);
                        forward = true;
                    }
                }
                // For example, availability with no result still forwards, with just the
                // availability extra; if neither is present, a warning is logged instead.
                if (forward) {
                    localBroadcastManager.sendBroadcast(forwardedLocationIntent);
                }
                else {
                    Log.w("HmsReceiver", "Not forwarding ACTION_CMSX_LOCATION " + action);
                }
                break;
            case "com.talvario.cmsx.action.ACTION_GEOFENCE":
                // Null only when the intent holds no geofence data; a failed geofence still yields
                // an error event, and that event is forwarded.
                GeofenceEvent event = getGeofenceEvent(intent);
                if (event != null) {
                    Intent geofenceEventIntent = provider.getGeofenceEventIntent(event);
                    localBroadcastManager.sendBroadcast(geofenceEventIntent);
                } else {
                    Log.w("HmsReceiver", "Not forwarding ACTION_CMSX_GEOFENCE " + action);
                }
                break;
            case "com.talvario.cmsx.action.ACTION_USER_ACTIVITY":
                // Null both when the intent lacks identification data and when HMS returns a null
                // response.
                UserActivity activity = getUserActivity(intent);
                if (activity != null) {
                    Intent userActivityIntent = provider.getUserActivityIntent(activity);
                    localBroadcastManager.sendBroadcast(userActivityIntent);
                } else {
                    Log.w("HmsReceiver", "Not forwarding ACTION_CMSX_USER_ACTIVITY " + action);
                }
                break;
            case "com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION":
                // Null when there is no conversion data, or when no entry has an ENTER or EXIT
                // type.
                UserActivityTransition transition = getUserActivityTransition(intent);
                if (transition != null) {
                    Intent userActivityTransitionIntent = provider.getUserActivityTransitionIntent(transition);
                    localBroadcastManager.sendBroadcast(userActivityTransitionIntent);
                }
                else {
                    Log.w("HmsReceiver", "Not forwarding ACTION_CMSX_USER_ACTIVITY_TRANSITION");
                }
                break;
        }
    }

    /**
     * Returns null only when the intent holds no geofence data. A failure becomes an event holding
     * just the error code; a success copies the conversion value, the triggering location and each
     * fence's unique id, in list order.
     */
    public GeofenceEvent getGeofenceEvent(Intent intent) {
        GeofenceEvent event;

        GeofenceData data = GeofenceData.getDataFromIntent(intent);
        List<String> convertingFenceIdList = new ArrayList<>();
        if(data == null) {
            return null;
        }
        else if (data.isFailure()) {
            event = new GeofenceEvent(data.getErrorCode());
        }
        else {
            int converting = data.getConversion();
            Location convertingLocation = data.getConvertingLocation();
            List<Geofence> convertingFenceList = data.getConvertingGeofenceList();
            // A missing fence list still produces a success event, with an empty id list.
            if(convertingFenceList != null) {
                for(Geofence fence : convertingFenceList) {
                    convertingFenceIdList.add(fence.getUniqueId());
                }
            }
            event = new GeofenceEvent(convertingFenceIdList, converting, convertingLocation);
        }
        return event;
    }

    public UserActivity getUserActivity(Intent intent) {
        UserActivity activity;

        // Checked first so that getDataFromIntent is called only when the intent reports that it
        // carries identification data.
        if(ActivityIdentificationResponse.containDataFromIntent(intent)) {
            ActivityIdentificationResponse activityIdentificationResponse =
                    ActivityIdentificationResponse.getDataFromIntent(intent);
            if(activityIdentificationResponse == null) {
                Log.w("HmsReceiver", "getUserActivity: null result");
                return null;
            }
            // Entries whose codes have no matching type are dropped, so the list can be empty;
            // UserActivity then gives maxType UNMATCHED and all confidences 0.
            activity = new UserActivity(toDetectedActivities(activityIdentificationResponse));
        }
        else {
            Log.w("HmsReceiver", "getUserActivity: no content");
            return null;
        }
        return activity;
    }

    /**
     * Collapses a batch of HMS conversions into the single newest ENTER or EXIT transition, by
     * elapsed realtime. Returns null when the intent has no conversion data or no entry converts.
     */
    public UserActivityTransition getUserActivityTransition(Intent intent) {
        if(ActivityConversionResponse.containDataFromIntent(intent)) {
            ActivityConversionResponse response = ActivityConversionResponse.getDataFromIntent(intent);
            if(response == null) {
                Log.w("HmsReceiver", "Received Huawei UAT with null result");
                return null;
            }
            List<ActivityConversionData> transitionList = response.getActivityConversionDatas();
            // Only a strictly later time replaces the current newest, so the first of several
            // entries sharing the largest time is kept. For example, times 100, 300, 200 keep 300
            // and log 200 as ignored.
            UserActivityTransition newest = null;
            for(ActivityConversionData transition : transitionList) {
                UserActivityTransition again = toTransition(transition);
                if (again != null) {
                    if (newest == null || newest.elapsedRealtime < again.elapsedRealtime) {
                        if (newest != null) {
                            String before = newest.toString();
                            String after = again.toString();
                            String logMsg = before + "->" + after;
                        }
                        newest = again;
                    } else {
                        // Also reached for an entry whose time equals that of the current newest.
                        Log.w("HmsReceiver", "Ignoring older transition " + again.toString());
                    }
                }
            }
            return newest;
        }
        return null;
    }

    /**
     * Keeps HMS order but leaves out entries whose code maps to UNMATCHED, so consumers see only
     * known types.
     */
    private List<DetectedUserActivity> toDetectedActivities (ActivityIdentificationResponse resp) {
        List<DetectedUserActivity> detectedActivities = new ArrayList<>();
        for (ActivityIdentificationData act : resp.getActivityIdentificationDatas()) {
            if (toActivityType(act.getIdentificationActivity()) != DetectedActivityType.UNMATCHED) {
                DetectedUserActivity activity = toDetectedUserActivity(act);
                detectedActivities.add(activity);
            }
        }
        return detectedActivities;
    }

    /**
     * The HMS possibility value is passed through unchanged as the confidence.
     */
    private DetectedUserActivity toDetectedUserActivity (ActivityIdentificationData activity) {
        int confidence = activity.getPossibility();
        DetectedActivityType type = toActivityType(activity.getIdentificationActivity());
        return new DetectedUserActivity(type, confidence);
    }

    /**
     * Map HMS values into our enum types.
     */
    private DetectedActivityType toActivityType(int hmsActivityIdentification)
    {
        // Code 106, and any other value not listed here, falls to the default branch and maps to
        // UNMATCHED.
        switch (hmsActivityIdentification) {
            case 100:
                return DetectedActivityType.IN_VEHICLE;
            case 101:
                return DetectedActivityType.ON_BICYCLE;
            case 102:
                return DetectedActivityType.ON_FOOT;
            case 103:
                return DetectedActivityType.STILL;
            case 104:
                return DetectedActivityType.UNKNOWN;
            case 105:
                return DetectedActivityType.TILTING;
            case 107:
                return DetectedActivityType.WALKING;
            case 108:
                return DetectedActivityType.RUNNING;
            default:
                // The first sighting of an unmapped code is logged and recorded in the shared set;
                // repeats return UNMATCHED without a warning.
                if (!sUnmatchedActivityTypes.contains(hmsActivityIdentification)) {
                    Log.w("HmsReceiver", "getActivityType: unknown activity type " + hmsActivityIdentification);
                    sUnmatchedActivityTypes.add(hmsActivityIdentification);
                }
                else {
                    String msg = "getActivityType: unknown activity type " + hmsActivityIdentification;
                }
                return DetectedActivityType.UNMATCHED;
        }
    }

    /**
     * Conversion type 0 maps to ENTER and 1 maps to EXIT; any other type yields null, which the
     * caller skips.
     */
    private UserActivityTransition toTransition (ActivityConversionData activity) {
        final UserActivityTransitionType t;
        if (activity.getConversionType() == 0) {
            t = UserActivityTransitionType.ENTER;
        }
        else if (activity.getConversionType() == 1) {
            t = UserActivityTransitionType.EXIT;
        }
        else {
            return null;
        }

        String logMessage = SystemClock.elapsedRealtime() + " ----- " + activity.getElapsedTimeFromReboot() / 1000000;

        // A time ahead of the current elapsed realtime is taken to be in nanoseconds
        long newElapsedRealtime =
                (SystemClock.elapsedRealtime() - activity.getElapsedTimeFromReboot() < 0) ? (activity.getElapsedTimeFromReboot() / 1000000) :
                        activity.getElapsedTimeFromReboot();
        // For example, with the clock at 5,000,000 ms, a reported 4,990,000,000,000 is ahead and
        // becomes 4,990,000, while 4,990,000 is behind and is kept. The activity code goes through
        // the same mapping, so the result can be UNMATCHED.
        return new UserActivityTransition(t, toActivityType(activity.getActivityType()),
                newElapsedRealtime);
    }
}
