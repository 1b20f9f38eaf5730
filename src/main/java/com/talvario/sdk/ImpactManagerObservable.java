/*
 * Holds the recording, sending and impact state in RxJava BehaviorSubjects, so each new subscriber
 * first receives the latest value and then every change. The three boolean inputs change only
 * through the setters. After each change, the derived phoneOrTagRecording and anyActive subjects
 * are recomputed from the current input values. Recording setters expect to run on the registered
 * manager's processing thread, which is checked against its handler's looper. Incoming impacts are
 * pushed to their subjects and then start the manager's processor when a manager is set, while
 * subscriptions deliver on the subscriber's HandlerThread looper or else on the Android main
 * thread.
 */
package com.talvario.sdk;

import android.os.HandlerThread;

import app.text.TextHelper;

import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagTripAndImpactData;

import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Publishes recording, sending and impact state as observables and notifies the
 * registered impact manager when impacts arrive.
 */
public class ImpactManagerObservable {
    
    public static ImpactManagerObservable instance;
    /**
     * Set by setManager and cleared by clearManager. While it is null, impacts are still published
     * but no processor is started, and recording setters only log an error in checkThread.
     */
    public ImpactManager2 manager;

    // phone recording, tag recording and sending states
    public final BehaviorSubject<Boolean> phoneRecording;
    public final BehaviorSubject<Boolean> tagRecording;
    public final BehaviorSubject<Boolean> sending;

    // derived states: any recording, and any activity at all
    public final BehaviorSubject<Boolean> phoneOrTagRecording;
    public final BehaviorSubject<Boolean> anyActive;

    // received impact data
    public final BehaviorSubject<PhoneImpactData> phoneOnlyImpacts;
    public final BehaviorSubject<TagTripAndImpactData> tagImpacts;

    public ImpactManagerObservable() {
        phoneRecording = BehaviorSubject.create();
        tagRecording = BehaviorSubject.create();
        sending = BehaviorSubject.create();
        phoneOrTagRecording = BehaviorSubject.create();
        anyActive = BehaviorSubject.create();
        phoneOnlyImpacts = BehaviorSubject.create();
        tagImpacts = BehaviorSubject.create();

        // Seeding false means getValue on the boolean subjects never returns null, so the ||
        // expressions and isAnyActive never unbox a null. The impact subjects are not seeded, so
        // their subscribers receive nothing until the first impact.
        phoneRecording.onNext(false);
        tagRecording.onNext(false);
        sending.onNext(false);
        phoneOrTagRecording.onNext(false);
        anyActive.onNext(false);
    }

    /**
     * Returns the singleton instance.
     */
    synchronized public static ImpactManagerObservable getInstance() {
        if (instance == null) {
            instance = new ImpactManagerObservable();
        }
        return instance;
    }

    // observe on the current handler thread's looper if there is one, else on the main thread
    private Scheduler getObserveScheduler() {
        // The scheduler is chosen from the thread that subscribes, not from the thread that later
        // emits.
        if (Thread.currentThread() instanceof HandlerThread) {
            return AndroidSchedulers.from(((HandlerThread) Thread.currentThread()).getLooper());
        }
        return AndroidSchedulers.mainThread();
    }

    /**
     * Only tag recording changes are delivered here; phone recording changes are not.
     */
    public void subscribeToRecording(Observer<Boolean> o) {
        tagRecording.observeOn(getObserveScheduler()).subscribe(o);    
    }

    
    /**
     * Unlike the recording setters, sending is not checked against the processing thread. It
     * changes anyActive but not phoneOrTagRecording.
     */
    public void setSendingState(boolean isSending) {
        TextHelper.logVerboseBool("setSendingState ", isSending, "ImpactManagerObservable");
        sending.onNext(isSending);
        updateAnyActive();
    }
    
    public boolean isAnyActive() {
        return anyActive.getValue();
    }

    // state changes must come from the manager's processing thread
    private void checkThread() {
        // A null anywhere from manager to its looper thread is caught and logged, and the state
        // change then proceeds. Only a known, different thread throws IllegalStateException.
        try {
            long xtid = Thread.currentThread().getId();
            ImpactManager2 manager2 =  manager;
            long totid = manager2.getProcessingHandler().getLooper().getThread().getId();
            if (totid != xtid) {
                throw new IllegalStateException("setState called from tid=" + xtid + " instead of tid=" + totid);
            }
        } catch (NullPointerException e) {
            CLog.e("ImpactManagerObservable", "setState called without known ImpactManager", e);
        }
    }

    synchronized public void clearManager() {
        if (manager != null) {
            CLog.v("ImpactManagerObservable", "clearing manager");
            // Stops the processor before dropping the reference; with no manager set, the call
            // does nothing.
            manager.stopProcessor();
            manager = null;
        }
    }

    public void setTagRecording(boolean isRecording) {
        TextHelper.logVerboseBool("setTagRecordingState ", isRecording, "ImpactManagerObservable");
        // The thread check runs before the value is published, so a call from the wrong thread
        // throws without changing any subject.
        checkThread();
        tagRecording.onNext(isRecording);
        // The derived values are recomputed after the input subject holds its new value, because
        // they read it back through getValue.
        updatePhoneOrTagRecording();
        updateAnyActive();
    }

    public void setPhoneRecording(boolean isRecording) {
        TextHelper.logVerboseBool("setPhoneRecordingState ", isRecording, "ImpactManagerObservable");
        checkThread();
        phoneRecording.onNext(isRecording);
        updatePhoneOrTagRecording();
        updateAnyActive();
    }

    /**
     * For example, phone false and tag true give true.
     */
    private void updatePhoneOrTagRecording() {
        phoneOrTagRecording.onNext(phoneRecording.getValue() || tagRecording.getValue());
    }

    /**
     * For example, phone false, tag false and sending true give anyActive true while
     * phoneOrTagRecording stays false.
     */
    private void updateAnyActive() {
        anyActive.onNext(phoneRecording.getValue() || tagRecording.getValue() || sending.getValue());
    }

    public void subscribeToPhoneOnlyImpacts(Observer<PhoneImpactData> observer) {
        TextHelper.logVerboseObject("subscribeToPhoneOnlyImpacts ", observer, "ImpactManagerObservable");
        phoneOnlyImpacts.observeOn(getObserveScheduler()).subscribe(observer);
    }

    public void subscribeToTagImpacts(Observer<TagTripAndImpactData> observer) {
        TextHelper.logVerboseObject("subscribeToPhoneOnlyImpact ", observer, "ImpactManagerObservable");
        tagImpacts.observeOn(getObserveScheduler()).subscribe(observer);
    }

    synchronized public void setManager(ImpactManager2 manager) {
        CLog.v("ImpactManagerObservable", "setting manager");
        this.manager = manager;
    }

    public void onReceivePhoneOnlyImpact(PhoneImpactData d) {
        TextHelper.logVerboseObject("onReceivePhoneOnlyImpact ", d, "ImpactManagerObservable");
        phoneOnlyImpacts.onNext(d);
        // Publishing happens before the manager is started, so subscribers see the impact even
        // when no manager is registered.
        notifyManagerOfImpact();
    }

    private void notifyManagerOfImpact() {
        ImpactManager2 manager2 = manager;
        // The field is read once into a local, so a concurrent clearManager cannot null it between
        // the check and the call.
        if (manager2 != null) {
            manager2.startProcessor();
        }
    }

    public void onReceiveTagImpact(TagTripAndImpactData tripAndImpactData) {
        TextHelper.logVerboseObject("onReceiveTagImpact ", tripAndImpactData, "ImpactManagerObservable");
        tagImpacts.onNext(tripAndImpactData);
        notifyManagerOfImpact();
    }
}
