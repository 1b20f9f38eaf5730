/*
 * Shows and hides warning notifications by sending local broadcasts with the warning action to a
 * receiver component named in the internal configuration. display drops three standby and
 * suspension types unless the active drive detector is PHONE_ONLY. For types that suppress
 * repeats, it skips any display within six hours of the last recorded one. lastShownMillis links
 * the calls: display records a type, cancel and cancelIfShown remove it, and cancelIfShown
 * broadcasts only for recorded types. A lazily created shared instance is available, and
 * setInstance can replace it.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ServiceNotificationType;

import app.text.TextHelper;

import java.util.HashMap;
import java.util.Map;

public class ServiceNotifier {

    private static final String TAG = "CmtNotificationManager";

    public final CoreEnv env;

    public static ServiceNotifier instance;

    /**
     * Synchronized on the class, like setInstance, so concurrent first calls create only one
     * instance.
     */
    public static synchronized ServiceNotifier getInstance(final Context context) {
        if (instance == null) {
            ServiceNotifier.setInstance(new ServiceNotifier(new DefaultCoreEnv(context)));
        }
        return instance;
    }

    public ServiceNotifier(final CoreEnv env) {
        this.env = env;
    }

    public static synchronized void setInstance(ServiceNotifier instance) {
        ServiceNotifier.instance = instance;
    }

    /**
     * Every displayed type is recorded here; only types that suppress repeats read the time. All
     * access goes through synchronized methods.
     */
    public final Map<ServiceNotificationType,Long> lastShownMillis = new HashMap<>();

    /**
     * Runs only inside display, which holds the lock. A time is recorded only when the display
     * goes ahead, so the six hours count from the last one shown. A type shown at uptime 0 and
     * asked for again at 5 h gives 18000000 < 21600000 ms and is suppressed; asked for at 7 h, it
     * is shown and its time is reset.
     */
    private boolean shouldSuppress(ServiceNotificationType type) {
        boolean suppressed = false;
        if (ServiceNotificationType.shouldSuppressRepeats(type)) {
            final long curMillis = Clock.uptimeMillis();
            if (lastShownMillis.containsKey(type)) {
                final long lastMillis = lastShownMillis.get(type);
                final long elapsedMillis = curMillis - lastMillis;
                if (elapsedMillis < DateUtils.HOUR_IN_MILLIS*6) {
                    TextHelper.logVerboseObject("suppressing ", type, TAG);
                    suppressed = true;
                }
            }
            if (!suppressed) {
                lastShownMillis.put(type, curMillis);
            }
            CLog.v(TAG, "suppressing " + type + " " + suppressed);
        }
        return suppressed;
    }

    /**
     * Broadcasts only for recorded types, that is those displayed since they were last cancelled.
     */
    public synchronized void cancelIfShown(final ServiceNotificationType type) {
        if (lastShownMillis.containsKey(type)) {
            final ComponentName receiverComponent = env.getInternalConfiguration().getComponentName(AppConfiguration.anomalyReceiverName);
            final Intent actionIntent = new Intent()
                    .setComponent(receiverComponent);
            actionIntent.setAction("com.talvario.action.WARNING_NOTIFICATION");
            actionIntent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
            actionIntent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
            sendBroadcast(actionIntent);
            CLog.d(TAG, "cancel=" + type);
        } else {
            CLog.d(TAG, "cancel(skip)=" + type);
        }
        // The type is removed in both branches, so a later display of a repeat-suppressed type is
        // not held back by an old time.
        lastShownMillis.remove(type);
    }

    /**
     * Unlike cancelIfShown, this broadcasts whether or not this notifier recorded the type, then
     * also forgets its time.
     */
    public synchronized void cancel(final ServiceNotificationType type) {
        final ComponentName receiverComponent = env.getInternalConfiguration().getComponentName(AppConfiguration.anomalyReceiverName);
        final Intent actionIntent = new Intent()
                .setComponent(receiverComponent);
        actionIntent.setAction("com.talvario.action.WARNING_NOTIFICATION");
        actionIntent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
        actionIntent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
        sendBroadcast(actionIntent);
        CLog.d(TAG, "cancel=" + type);
        lastShownMillis.remove(type);
    }

    public synchronized void display(final ServiceNotificationType type, final int extra) {
        final DriveDetectorType currentDetector =
                env.getConfiguration().getActiveDriveDetector();
        // These drops happen before shouldSuppress, so nothing is recorded and a later display
        // under PHONE_ONLY is not suppressed by them.
        if((currentDetector != DriveDetectorType.PHONE_ONLY) &&
                ((type == ServiceNotificationType.STANDBY_MODE) || (type == ServiceNotificationType.SUSPENDED_POWER_SAVE)
                        || (type == ServiceNotificationType.SUSPENDED_LOW_BATTERY))){
            CLog.w(TAG, "display: dropping " + type + " because " + currentDetector+ " drive detector", null);
        } else {
            if (shouldSuppress(type)) {
                return;
            }
            final ComponentName receiverComponent = env.getInternalConfiguration().getComponentName(AppConfiguration.anomalyReceiverName);
            final Intent actionIntent = new Intent()
                    .setComponent(receiverComponent);
            actionIntent.setAction("com.talvario.action.WARNING_NOTIFICATION");
            actionIntent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", true);
            actionIntent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", extra);
            actionIntent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
            sendBroadcast(actionIntent);
            // Repeat-suppressed types already got their time in shouldSuppress; for the others
            // only the first display is timed, which is enough for cancelIfShown to know they were
            // shown.
            if (!lastShownMillis.containsKey(type)) {
                lastShownMillis.put(type, Clock.uptimeMillis());
            }
            CLog.i(TAG, null, "display " + type + " extra=" + extra, null);
        }
    }

    /** Takes the notification down if this notifier showed it. */
    public void hide(final ServiceNotificationType type) {
        // The lock is taken inside cancelIfShown, not here.
        cancelIfShown(type);
    }

    /** Takes the notification down unconditionally. */
    public void cancel2(final ServiceNotificationType type) {
        cancel(type);
    }

    public void sendBroadcast(final Intent intent) {
        // Every display and cancel broadcast goes through here, to the environment's local
        // broadcast manager.
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }
}
