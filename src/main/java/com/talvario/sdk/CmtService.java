/*
 * Abstract Android service that hosts the telematics lifecycle, with the subclass supplying the
 * listener through createListener. onCreate marks the service running, initializes the SDK, builds
 * the listener and then the TelematicsManager around it, and records a start event. onStartCommand
 * reports an initial state to the listener only when it has none, then forwards the command to the
 * manager. Static fields shared under the class lock expose the running flag and the current
 * drive's start method.
 */
package com.talvario.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.DebugUtils;

public abstract class CmtService extends Service {
    private static final String TAG = "CmtService";

    /**
     * A non-null value means a drive is in progress; it is read and written through the
     * class-synchronized static methods.
     */
    public static DriveStartStopMethod startMethod;
    public static boolean running;
    public static String listenerChannelId;

    public CmtServiceListener listener;

    public TelematicsManager lifecycle;
    public final IBinder binder = new LocalBinder();

    class LocalBinder extends Binder {
    }

    /**
     * Only the trip-start action carrying a belief extra gives an active state: DR maps to
     * recording and AM to searching. A null intent, another action, a missing extra or any other
     * belief gives idle.
     */
    public ServiceState resolveState(final Intent intent) {
        if (intent != null && "com.talvario.action.ACTION_TRIP_START_DETECTED".equals(intent.getAction())) {
            DetectorBelief belief = null;

            if (intent.hasExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF")) {
                belief = DetectorBelief.fromValue(intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", DetectorBelief.AM.getValue()));
            }

            if (belief != null) {
                switch (belief) {
                    case DR:
                        return ServiceState.ACTIVE_RECORDING;

                    case AM:
                        return ServiceState.ACTIVE_SEARCHING;
                }
            }
        }

        return ServiceState.ACTIVE_IDLE;
    }

    private void notifyStateChanged(final Intent intent) {
        final ServiceState serviceState = resolveState(intent);

        listener.onStateChanged(serviceState);
    }

    public static String getListenerNotificationChannelId() {
        return listenerChannelId;
    }

    public static synchronized DriveStartStopMethod getStartMethod() {
        return startMethod;
    }

    public static synchronized boolean isInDrive() {
        return startMethod!=null;
    }

    public static synchronized boolean isRunning() {
        boolean r = running;
        if (!r) CLog.d(TAG, "not running");
        return r;
    }
    
    public static synchronized void setStartMethod(DriveStartStopMethod method) {
        startMethod = method;
    }

    public static synchronized void clearStartMethod() {
        startMethod = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        CLog.d(TAG, "onStartCommand "+(intent!=null ? intent.getAction() : "")+
                " pid="+android.os.Process.myPid());

        // The initial state is pushed only while the listener reports none, so later start
        // commands do not override it.
        if (listener.getServiceState() == null) {
            notifyStateChanged(intent);
        }

        lifecycle.onStartCommand(intent, flags, startId);

        // START_STICKY lets the system restart the service, possibly with a null intent, which
        // resolveState maps to idle.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        CLog.v(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        CLog.v(TAG, "onUnbind");
        return true; // allow rebinds
    }

    @Override
    public void onRebind(final Intent intent) {
        CLog.v(TAG, "onRebind");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CLog.v(TAG, "onCreate");

        synchronized (CmtService.class) {
            running = true;
        }

        Sdk.init(this, "CmtService", "onCreate");

        DebugUtils.toast(this, TAG, "Started driving monitor", false);

        // The listener is created before the manager because the manager receives it;
        // onStartCommand, onTrimMemory and onDestroy all dereference both.
        listener = createListener(this);
        lifecycle = TelematicsManager.create(this, listener);

        listenerChannelId = listener.getNotificationChannelId(this);

        DeviceEventsManager.getInstance(this).record(DeviceEvent.FOREGROUND_SERVICE_START);
    }

    @Override
    public void onDestroy() {
        CLog.v(TAG, "onDestroy");

        DebugUtils.toast(this, TAG, "Stopping foreground service", false);

        // The manager shuts down before the listener, and the running flag is cleared only after
        // both.
        lifecycle.shutdown();
        listener.onDestroy();

        synchronized (CmtService.class) {
            running = false;
        }

        DeviceEventsManager.getInstance(this).record(DeviceEvent.FOREGROUND_SERVICE_STOP);

        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        lifecycle.onTrimMemory(level);
    }

    public CmtServiceListener getListener() { return listener; }

    public abstract CmtServiceListener createListener(final CmtService service);
}
