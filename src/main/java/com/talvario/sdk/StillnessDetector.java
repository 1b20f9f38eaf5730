/*
 * Tracks whether the device counts as still, as a process-wide singleton built from the
 * application context. Stillness is set by doze-mode broadcasts through setStill and cleared by
 * callers through setNotStill with a Trigger. Both paths go through updateStillState, which
 * records the trigger and timestamp and sends a local broadcast on each real change. On becoming
 * not still it enqueues a unique WorkManager job that waits for device idle. Still reports are
 * refused while the screen is on, the service runs, a trip is active or a driving transition is in
 * progress, and within five minutes of the last recorded change.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.impl.WorkManagerImpl;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.cms.types.UserActivityTransition;
import com.talvario.sdk.cms.types.UserActivityTransitionType;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

import app.text.TextHelper;

import java.util.concurrent.TimeUnit;

@SuppressLint("StaticFieldLeak")
public class StillnessDetector {

    public enum Trigger {
        IDLE,
        GEOFENCE,
        BLUETOOTH,
        LOCATION_PROVIDER,
        POWER,
        USER_PRESENT,
        NETWORK,
        TAG_DISCONNECT,
        BT_AUTO,
        APP_FG,
        SCREEN_ON,
        SCREEN_OFF,
        USER_ACTIVITY,
        SERVICE_LAUNCH
    }

    /**
     * Minimum gap after the last recorded change or confirmation before a move to still is
     * accepted; moves to not still are never held back by it.
     */
    public static final long MIN_STILL_CHANGE_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Shared singleton; get creates it lazily and setInstance can replace it, both under the class
     * lock.
     */
    public static StillnessDetector instance;

    public static synchronized void setInstance(StillnessDetector instance) {
        StillnessDetector.instance = instance;
    }

    public final PowerStateMonitor screenMonitor;
    public final LocalBroadcastManager localBroadcaster;
    public final Context context;

    /**
     * Read and written under this instance's lock; lastChangeTs of 0 means nothing has been
     * recorded yet, which turns off the five-minute gap.
     */
    public boolean still = false;
    public long lastChangeTs = 0;
    /**
     * Set when an idle job is enqueued so that repeated not-still changes do not enqueue again; it
     * is cleared only through setIdleScheduled.
     */
    public boolean idleScheduled = false;
    public boolean inDrivingTransition = false;
    public Trigger lastTrigger;

    public static synchronized StillnessDetector get(Context context) {
        if (instance == null) {
            // The application context is kept because the instance lives for the whole process and
            // registers a receiver with that context.
            Context appContext = context.getApplicationContext();
            setInstance(new StillnessDetector(appContext, new PowerStateMonitor(appContext), LocalBroadcastManager.getInstance(appContext)));
        }
        return instance;
    }

    public StillnessDetector(Context context, PowerStateMonitor screenMonitor, LocalBroadcastManager localBroadcaster) {
        this.context = context;
        this.screenMonitor = screenMonitor;
        this.localBroadcaster = localBroadcaster;

        // mark the device still when it enters doze mode
        IntentFilter dozeFilter = new IntentFilter();
        dozeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The broadcast fires both when doze is entered and when it is left; only entering
                // calls setStill, and setStill may still refuse the report.
                if (powerManager.isDeviceIdleMode()) {
                    setStill();
                }
            }
        }, dozeFilter);
    }

    public synchronized boolean isInDrivingTransition() {
        return inDrivingTransition;
    }

    public synchronized boolean isStill() {
        return still;
    }

    public EnqueuedWorkRequest scheduleIdleJob() {
        synchronized (this) {
            // Check and set happen under one lock so two concurrent callers cannot both enqueue;
            // the enqueue itself runs outside the lock.
            if (idleScheduled) {
                CLog.i("StillnessDetector",  null, "already scheduled", null);
                return null;
            }
            idleScheduled = true;
        }

        CLog.i("StillnessDetector", null, "schedule device idle", null);
        OneTimeWorkRequest request = buildIdleWorkRequest();
        Operation operation = WorkManagerImpl.getInstance(context)
                .enqueueUniqueWork("StillnessDetector", ExistingWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.getId(), operation);
    }

    public void setNotStill(@NonNull Trigger reason) {
        updateStillState(false, reason);
    }

    public void setStill() {
        // The checks run in order, and the first one that matches rejects the report with a debug
        // log; only when none match is the state updated with the IDLE trigger.
        if (screenMonitor.isScreenOn()) {
            CLog.di("StillnessDetector", "IdleJob", "reported idle, but screen on", null);

        } else if (CmtService.isRunning()) {
            CLog.di("StillnessDetector", "IdleJob", "reported idle, but service running", null);

        } else if (CmtService.isInDrive()) {
            CLog.di("StillnessDetector", "IdleJob", "reported idle, but trip active", null);

        } else if (isInDrivingTransition()) {
            CLog.di("StillnessDetector", "IdleJob", "reported idle, but in driving transition",null);

        } else {
            updateStillState(true, Trigger.IDLE);
        }
    }

    public synchronized void onUserActivityTransition(UserActivityTransition transition) {
        // An ENTER transition sets the flag and any other transition type clears it, and setStill
        // rejects reports while the flag is set.
        boolean enter = transition.transitionType == UserActivityTransitionType.ENTER;
        inDrivingTransition = enter;
    }

    /**
     * State is read, checked and written while holding the lock for the whole update, so
     * concurrent reports cannot interleave.
     */
    private synchronized void updateStillState(boolean newStillValue, @NonNull Trigger newTrigger) {
        long ts = Clock.now();
        boolean bWasStill;
        long previousTs;
        Trigger previousTrigger;

        synchronized (this) {
            bWasStill = this.still;
            previousTs = this.lastChangeTs;
            previousTrigger = this.lastTrigger;
        }

        // Same value: only the trigger and timestamp are refreshed and no broadcast is sent; the
        // log goes at info level when the trigger differs from the previous one.
        if (bWasStill == newStillValue) {
            if (!newTrigger.equals(previousTrigger)) {
                CLog.i("StillnessDetector", null, "no change, remaining still=" + newStillValue + " trigger=" + newTrigger, null);

            } else  {
                CLog.v("StillnessDetector", "no change, remaining still=" + newStillValue
                        + " trigger=" + newTrigger);
            }

            synchronized (this) {
                this.lastTrigger = newTrigger;
                this.lastChangeTs = ts;//update the last time we confirmed "still"
            }
            CLog.v("StillnessDetector", TextHelper.newBuilderFrom("no_change ts=").append(lastChangeTs).toString());

        } else {
            CLog.v("StillnessDetector", TextHelper.newBuilderWithLong("previousTs=", previousTs," ").append(ts-previousTs).append("<>").append(MIN_STILL_CHANGE_MS).toString());
            // Example: the device became not still at 1,000,000 ms and idle is reported at
            // 1,120,000 ms; the 120,000 ms gap is under 300,000, so the report is dropped and
            // nothing changes.
            if (newStillValue && previousTs != 0 && ts - previousTs < MIN_STILL_CHANGE_MS) {
                CLog.i("StillnessDetector", null, "skipping still for now, unstill " + (ts - previousTs)/1000 + "s ago", null);
                return;
            }

            CLog.i("StillnessDetector", null, "still=" + newStillValue + " trigger=" + newTrigger, null);

            synchronized (this) {
                this.still = newStillValue;
                this.lastChangeTs = ts;
                this.lastTrigger = newTrigger;
            }

            // Sent only on a real change, carrying the new still value.
            Intent intent = new Intent("com.talvario.ACTION_USER_ACTIVITY_STILL");
            intent.putExtra("com.talvario.EXTRA_USER_ACTIVITY_STILL", newStillValue);
            localBroadcaster.sendBroadcast(intent);

            // Leaving stillness enqueues a job for PhoneIsIdleWorker that waits for the device to
            // go idle.
            if (!newStillValue) {
                scheduleIdleJob();
            }
        }
    }

    public OneTimeWorkRequest buildIdleWorkRequest() {
        OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(PhoneIsIdleWorker.class);

        b.addTag("StillnessDetector");

        // Device idle is the only constraint, so WorkManager holds the job until the system
        // considers the device idle.
        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(true)
                .build();
        b.setConstraints(constraints);

        return b.build();
    }

    public void setIdleScheduled(boolean idleScheduled){
        this.idleScheduled = idleScheduled;
    }

}
