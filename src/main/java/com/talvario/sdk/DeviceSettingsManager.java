/*
 * Keeps device and notification settings in shared preferences and asks Syncher to send device
 * settings to the server when they change. On start, if authenticated, it schedules a sync when
 * the display language is new or has changed; on authentication it records gyroscope presence and
 * syncs, but only while no gyroscope flag is stored. Each setter schedules a sync only when
 * putSharedPreference returns true, and every notification getter defaults to true when nothing is
 * stored.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import com.squareup.otto.Subscribe;

import java.util.List;

public class DeviceSettingsManager extends AbstractManager {
    private static final String TAG = "DeviceSettingsManager";

    public DeviceSettingsManager(Model model) {
        super(model);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Locale tracking is skipped entirely until the user is authenticated.
        if (!model.isAuthenticated()) {
            return;
        }
        checkLocaleChange();
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange e) {
        CLog.v(TAG, "onAuthStateChange " + e);
        switch (e) {
            case AUTHENTICATED:
                // device settings
                if (!Sp.get().contains("pref_has_gyroscope")) {
                    hasGyro();
                    scheduleSettingsSync();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first call queries SensorManager and caches the answer in preferences; later calls read
     * the cached value, so a sensor change is never picked up again.
     */
    public boolean hasGyro() {
        final String name = "pref_has_gyroscope";
        if (!Sp.get().contains(name)) {
            SensorManager sensorManager = (SensorManager) model.getContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            // True if the system lists at least one gyroscope sensor.
            boolean hasGyrosensor = sensorList != null && sensorList.size() > 0;
            CLog.v(TAG, "hasGyro=" + hasGyrosensor);
            Sp.putSharedPreference(name, hasGyrosensor, TAG);
            return hasGyrosensor;
        }
        return Sp.get().getBoolean(name, DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);
    }

    /**
     * Rechecks authentication because it is reached from setters that do not check it; the
     * callback only logs, and a needsReschedule of true is not acted on here.
     */
    private void scheduleSettingsSync() {
        if (!model.isAuthenticated()) {
            CLog.i(TAG, null, "schedule: NOAUTH", null);
            return;
        }
        Syncher.get(model.getContext()).sendDeviceSettings(new SyncCallback() {
            @Override
            public void finished(final boolean needsReschedule) {
                CLog.i(TAG, null, "schedule: finished needsReschedule=" + needsReschedule, null);
            }
        });
    }

    /**
     * A sync is scheduled if no language was ever stored, if the scheduled flag is missing, or if
     * the language differs; stored "en" with current "fr" schedules a sync and stores "fr".
     */
    private void checkLocaleChange() {
        String curLang = StringUtils.getLanguage();
        final SharedPreferences sp = Sp.get();
        final String langName = "DISPLAY_LOCALE";
        boolean doSchedule = false;
        if (!sp.contains(langName)) {
            doSchedule = true;
        } else if (!sp.contains("update_device_settings_scheduled")) {
            doSchedule = true;
        }
        // A missing stored language compares against the empty string here.
        if (!curLang.equals(sp.getString(langName, ""))) {
            doSchedule = true;
            CLog.i(TAG, null, "User changed language=" + curLang, null);
        }
        if (doSchedule) {
            scheduleSettingsSync();
            // The language and flag are saved right after the sync is requested, whatever the
            // sync's outcome; apply writes them asynchronously.
            final SharedPreferences.Editor edit = Sp.get(model.getContext()).edit();
            edit.putString(langName, StringUtils.getLanguage());
            edit.putBoolean("update_device_settings_scheduled", true);
            edit.apply();
        }
    }

    public boolean isNotifyOnNewResults() {
        final SharedPreferences sp = Sp.get();
        final boolean v = sp.getBoolean("pref_push_new_results", true);
        return v;
    }

    public void setFirebaseId(String firebaseId) {
        if (!model.isAuthenticated()) {
            CLog.w(TAG, "setFirebaseId: NOAUTH", null);
            return;
        }
        // The token is saved first; a sync is scheduled only when the store call returns true.
        if (Sp.putSharedPreference("push_token_local", firebaseId, TAG)) {
            CLog.i(TAG, null, "setFirebaseId " + StringUtils.getShortenedString(firebaseId), null);
            scheduleSettingsSync();
        }
    }

    public void setNotifyOnNewResults(boolean v) {
        CLog.v(TAG, "setNotifyOnNewResults v=" + v);
        if (Sp.putSharedPreference("pref_push_new_results", v, TAG)) {
            scheduleSettingsSync();
        }
    }

    public boolean isNotifyOnNewFriendRequests() {
        final SharedPreferences sp = Sp.get();
        final boolean v = sp.getBoolean("pref_push_friend_requests", true);
        return v;
    }

    public void setNotifyOnNewFriendRequests(boolean v) {
        CLog.v(TAG, "setNotifyOnNewFriendRequests v=" + v);
        if (Sp.putSharedPreference("pref_push_friend_requests", v, TAG)) {
            scheduleSettingsSync();
        }
    }

    public boolean isNotifyOnNewBadge() {
        final SharedPreferences sp = Sp.get();
        final boolean v = sp.getBoolean("pref_push_new_badge", true);
        return v;
    }

    public void setNotifyOnNewBadge(boolean v) {
        CLog.v(TAG, "setNotifyOnNewResults v=" + v);
        if (Sp.putSharedPreference("pref_push_new_badge", v, TAG)) {
            scheduleSettingsSync();
        }
    }

}
