/*
 * Tracks a tag's connection as DISCONNECTED, POOR_CONNECTION or CONNECTED, and publishes changes
 * and the tag's MAC address through RxJava BehaviorSubjects, so new subscribers get the latest
 * value at once. Connection callbacks call setStatus, which emits only on a change and re-arms a
 * 21-second watchdog on a dedicated handler thread for each state except DISCONNECTED. Incoming
 * data pushes the watchdog back. When it fires, the status steps down one level, so a silent
 * connected tag reaches DISCONNECTED after about 42 seconds.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.talvario.sdk.types.TagConnectionStatus;
import com.talvario.sdk.util.ConcurrentUtils;

import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Converts tag connection callbacks into a consistent connection status signal.
 *
 * Only real status changes are reported to subscribers.
 */
public class TagConnectionStatusObserver {
    /**
     * Created lazily by get(); peekInstance returns it without creating one.
     */
    public static TagConnectionStatusObserver instance = null;

    // dedicated thread for the watchdog
    public final Handler handler;
    /**
     * Last status passed to setStatus, read under this object's lock; statusSubject mirrors it for
     * subscribers.
     */
    public TagConnectionStatus status;
    public final BehaviorSubject<TagConnectionStatus> statusSubject = BehaviorSubject.create();
    public final BehaviorSubject<String> tagMacSubject = BehaviorSubject.create();

    /**
     * Silence allowed before the watchdog steps the status down one level.
     */
    private final long WATCHDOG_DURATION_MS = 21000L;

    /**
     * setStatus can already use watchdog here because field initializers run before the
     * constructor body; status starts null, so the first DISCONNECTED is emitted.
     */
    public TagConnectionStatusObserver() {
        HandlerThread thr = new ConcurrentUtils.MonitoredHandlerThread("TagConnectionStatusObserver", false);
        thr.start();
        Looper looper = thr.getLooper();
        handler = new Handler(looper);
        setStatus(TagConnectionStatus.DISCONNECTED);
    }

    /**
     * @return null if it was not created
     */
    public static TagConnectionStatusObserver peekInstance() {
        return instance;
    }

    //returns true if the watchdog was able to be updated and you're in the correct state to refresh it
    private synchronized boolean refreshWatchdog(TagConnectionStatus currentStatus) {
        // Re-arms only when the status matches; for example, refreshWatchdog(CONNECTED) while in
        // POOR_CONNECTION returns false and leaves the pending watchdog alone.
        if (currentStatus == this.status) {
            handler.removeCallbacks(watchdog);
            handler.postDelayed(watchdog, WATCHDOG_DURATION_MS);
            return true;
        }
        return false;
    }

    public static synchronized TagConnectionStatusObserver get(){
        if(instance == null){
            instance = new TagConnectionStatusObserver();
        }
        return instance;
    }

    public TagConnectionStatus getStatus() {
        return statusSubject.getValue();
    }

    public String getTagMacAddress() {
        return tagMacSubject.getValue();
    }

    public void onConnected() {
        CLog.v("TagConnectionStatusObserver", "onConnected");
        setStatus(TagConnectionStatus.CONNECTED);
    }

    public void onConnecting(final String address) {
        CLog.v("TagConnectionStatusObserver", "onConnecting");
        // address must be non-null; a new address is published before any status change.
        if (!address.equals(tagMacSubject.getValue())) {
            CLog.i("TagConnectionStatusObserver", null,
                    "onConnecting " + tagMacSubject.getValue() + "->" + address, null);
            tagMacSubject.onNext(address);
        }
        // If already connected, this only extends the watchdog. Any other state, including
        // DISCONNECTED, becomes POOR_CONNECTION until onConnected.
        if (!refreshWatchdog(TagConnectionStatus.CONNECTED)) {
            setStatus(TagConnectionStatus.POOR_CONNECTION);
        }
    }

    /**
     * Refreshes the watchdog while the tag is connected or poorly connected.
     */
    public void onDataReceived() {
        // At most one of the two calls matches, so data received while disconnected changes
        // nothing.
        refreshWatchdog(TagConnectionStatus.CONNECTED);
        refreshWatchdog(TagConnectionStatus.POOR_CONNECTION);
    }

    public void onDisconnected() {
        CLog.v("TagConnectionStatusObserver", "onDisconnected");
        setStatus(TagConnectionStatus.DISCONNECTED);
    }

    public void onDisconnecting() {
        CLog.v("TagConnectionStatusObserver", "onDisconnecting");
        // The status is checked under the lock, so a disconnecting callback cannot lift a
        // disconnected tag back to POOR_CONNECTION.
        synchronized (this) {
            if (status == TagConnectionStatus.DISCONNECTED) {
                return;
            }
        }
        setStatus(TagConnectionStatus.POOR_CONNECTION);
    }

    /**
     * Only has an effect while disconnected.
     */
    public void onSensed(final String address) {
        CLog.v("TagConnectionStatusObserver", "onSensed " + address);
        // Records the address and moves to POOR_CONNECTION, which arms the watchdog so the tag
        // drops back to DISCONNECTED if nothing follows.
        synchronized (this) {
            if (status != TagConnectionStatus.DISCONNECTED) {
                return;
            }
        }
        if (!address.equals(tagMacSubject.getValue())) {
            tagMacSubject.onNext(address);
        }
        setStatus(TagConnectionStatus.POOR_CONNECTION);
    }

    public void subscribe(final Observer<TagConnectionStatus> obs) {
        statusSubject.subscribe(obs);
    }

    public void subscribeToTagMacAddress(final Observer<String> observer) {
        tagMacSubject.subscribe(observer);
    }

    /**
     * Runs on the handler thread. Any state other than POOR_CONNECTION steps to POOR_CONNECTION,
     * and setStatus re-arms the watchdog for the next step.
     */
    public Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // steps the status down: connected -> poor connection -> disconnected
            synchronized (instance) {
                CLog.w("TagConnectionStatusObserver", "watchdog went off in state " + status, null);
                TagConnectionStatus nextStatus;
                if (status == TagConnectionStatus.POOR_CONNECTION) {
                    nextStatus = TagConnectionStatus.DISCONNECTED;
                } else {
                    nextStatus = TagConnectionStatus.POOR_CONNECTION;
                }
                setStatus(nextStatus);
            }
        }
    };

    /**
     * Every call re-arms or cancels the watchdog, even when the status is unchanged, so repeated
     * onConnected calls also act as keep-alives.
     */
    private synchronized void setStatus(TagConnectionStatus status) {
        if (status != this.status) {
            CLog.i("TagConnectionStatusObserver", null, "tag_connection_status state_changed " +
                    this.status + " -> " + status, null);
            this.status = status;
            this.statusSubject.onNext(status);
        }
        handler.removeCallbacks(watchdog);
        if (status != TagConnectionStatus.DISCONNECTED) {
            handler.postDelayed(watchdog, WATCHDOG_DURATION_MS);
        }
    }
}
