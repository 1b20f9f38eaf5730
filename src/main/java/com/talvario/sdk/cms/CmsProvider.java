/*
 * Picks a location and activity services backend at construction: Google Mobile Services if
 * present and usable, else Huawei Mobile Services, else none. Location, geofence and user activity
 * requests are forwarded to it. Each forwarding method first rejects main-thread calls, then
 * throws CmsServiceNotAvailableException when no backend was found, then delegates to the
 * ServiceProvider. Helper pairs build and unpack Intents carrying geofence events, user activities
 * and activity transitions as Parcelable extras under fixed action and extra keys. Status and
 * version getters report a backend only when it is the matching kind.
 */
package com.talvario.sdk.cms;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.talvario.sdk.cms.types.GeofenceEvent;
import com.talvario.sdk.cms.types.LatLngFence;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.cms.types.UserActivityTransition;
import com.huawei.hms.api.HuaweiApiAvailability;

import com.google.android.gms.common.GoogleApiAvailability;

public class CmsProvider {

    public static final int GEOFENCE_NOTIFICATION_INTERVAL_MINUTES = 5;

    public static final float GEOFENCE_RADIUS_METERS = 125;

    public static long LONG_LOCAL_DELAY = 5000;
    public static long SHORT_LOCAL_DELAY = 2000;

    /**
     * Fixed at construction; null when neither GMS nor HMS passed the checks, which every
     * forwarding method guards through requireProvider.
     */
    public final ServiceProvider provider;

    public CmsProvider(Context context) {

        boolean gms_exists = true;
        boolean hms_exists = true;

        // Class.forName tests whether each SDK is on the classpath; the && below then skips the
        // availability call when it is not, so the absent library's API is not called.
        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
        } catch(ClassNotFoundException cnfe) {
            gms_exists = false;
        }

        try {
            Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
        } catch(ClassNotFoundException cnfe) {
            hms_exists = false;
        }

        gms_exists = gms_exists && isGMSAvailable(context);
        hms_exists = hms_exists && isHMSAvailable(context);

        // favour Google, but fall back to Huawei if GMS not available.
        if (gms_exists) {
            provider = new GmsProvider(context);
        } else if (hms_exists) {
            provider = new HmsProvider(context);
        } else {
            provider = null;
        }

    }

    /**
     * Each caller runs this after checkNotMainThread, so a main-thread call fails with
     * RuntimeException even when no backend exists.
     */
    private void requireProvider() throws CmsServiceNotAvailableException {
        if (provider == null) {
            throw new CmsServiceNotAvailableException("Neither GMS nor HMS is available");
        }
    }

    // rejects calls made on the main thread
    private void checkNotMainThread() {
        // A background thread without a Looper gets null from myLooper and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Called from Main thread");
        }
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void createGeofence(LatLngFence fence, int transitions) throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.createGeofence(fence, transitions);
    }

    /**
     * Returns null when the intent has no extras or lacks the key; a value of another type fails
     * at this cast with ClassCastException.
     */
    public GeofenceEvent getGeofenceEvent(Intent intent) {
        return (GeofenceEvent) getExtra("com.talvario.cms.extra.GEOFENCE", intent);
    }

    /**
     * Builds the intent that getGeofenceEvent unpacks; the extra key here must match the key read
     * there.
     */
    public Intent getGeofenceEventIntent(GeofenceEvent geofence) {
        return buildIntent("com.talvario.cms.action.ACTION_GEOFENCE_RECEIVED", "com.talvario.cms.extra.GEOFENCE", geofence);
    }

    public String getGmsStatus() {
        // provider is final, so the type test and the call see the same backend; no backend or a
        // Huawei backend gives null.
        ServiceProvider tmp = provider;
        if (tmp instanceof GmsProvider) {
            return tmp.getStatus();
        } else {
            return null;
        }
    }

    public Integer getGmsVersionCode() {
        ServiceProvider tmp = provider;
        if (tmp instanceof GmsProvider) {
            return tmp.getVersionCode();
        } else {
            return null;
        }
    }

    public String getHmsStatus() {
        ServiceProvider tmp = provider;
        // Counterpart of getGmsStatus for the Huawei backend; null otherwise.
        if (tmp instanceof HmsProvider) {
            return tmp.getStatus();
        } else {
            return null;
        }
    }

    public Integer getHmsVersionCode() {
        ServiceProvider tmp = provider;
        if (tmp instanceof HmsProvider) {
            return tmp.getVersionCode();
        } else {
            return null;
        }
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public Location getLastLocation() throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        return provider.getLastLocation();
    }

    public UserActivity getUserActivity(Intent intent) {
        return (UserActivity) getExtra("com.talvario.cms.extra.EXTRA_USER_ACTIVITY", intent);
    }

    public Intent getUserActivityIntent(UserActivity activity) {
        return buildIntent("com.talvario.cms.action.ACTION_USER_ACTIVITY_RECEIVED", "com.talvario.cms.extra.EXTRA_USER_ACTIVITY", activity);
    }

    public UserActivityTransition getUserActivityTransition(Intent intent) {
        return (UserActivityTransition) getExtra("com.talvario.cms.extra.USER_ACTIVITY_TRANSITION", intent);
    }

    public Intent getUserActivityTransitionIntent(UserActivityTransition transition) {
        return buildIntent("com.talvario.cms.action.ACTION_USER_ACTIVITY_TRANSITION_RECEIVED", "com.talvario.cms.extra.USER_ACTIVITY_TRANSITION", transition);
    }

    public boolean isGMSAvailable(Context ctx) {
        // A result of 0 is ConnectionResult.SUCCESS; the second argument is the minimum Play
        // services version the check requires.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx, 12451000) == 0;
    }

    public boolean isHMSAvailable(Context ctx) {
        // A result of 0 means success for the Huawei check.
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(ctx) == 0;
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void removeGeofences() throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.removeGeofences();
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void removeLocationUpdates() throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.removeLocationUpdates();
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void removeUserActivity() throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.removeUserActivity();
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void removeUserActivityTransitions() throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.removeUserActivityTransitions();
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void requestLocationUpdates(long intervalMillis, long fastestUpdateIntervalMillis, float minimumMovementMetres, long expirationInMillis) throws CmsServiceNotAvailableException {
        // Arguments pass through unchanged; how they are applied is up to the selected backend.
        checkNotMainThread();
        requireProvider();
        provider.requestLocationUpdates(intervalMillis, fastestUpdateIntervalMillis, minimumMovementMetres, expirationInMillis);
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void requestUserActivity(long detectionIntervalInMillis) throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.requestUserActivity(detectionIntervalInMillis);
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void requestUserActivityTransitions(boolean recordBicycleTrips) throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.requestUserActivityTransitions(recordBicycleTrips);
    }

    //
    // May throw CmsServiceNotAvailableException as well as generic unchecked exceptions
    //
    public void requestUserActivityTransitionsStillness() throws CmsServiceNotAvailableException {
        checkNotMainThread();
        requireProvider();
        provider.requestUserActivityTransitionsStillness();
    }


    /**
     * The cast to T is unchecked, so a type mismatch surfaces only at the caller's own cast.
     */
    private <T> T getExtra(String key, Intent intent) {
        Bundle bundle = intent.getExtras();
        T result = null;
        if (bundle != null && bundle.containsKey(key)) {
            result = (T)bundle.get(key);
        }
        return result;
    }

    private <T> Intent buildIntent(String action, String key, T value) {
        Intent ret = new Intent(action);
        // value must be Parcelable or this cast throws ClassCastException; null passes and is
        // stored as a null extra.
        Parcelable parcel = (Parcelable) value;
        ret.putExtra(key, parcel);
        return ret;
    }

}
