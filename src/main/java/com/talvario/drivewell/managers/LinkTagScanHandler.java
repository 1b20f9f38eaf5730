/*
 * Bridges the SDK tag-linking flow and the link-tag screen. Commands go to the model's vehicle
 * tags manager, and listener callbacks reach the subscribed LinkTagScanSubscriber only while
 * LinkTagScanFragment reports itself live. finishLinkingTag(false) arms a single ten-second
 * fallback, which finishes linking unless a completion or failure callback arrives first.
 */
package com.talvario.drivewell.managers;

import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility class to handle delay in finish linking tag.
 * Schedules a timer on finishLinkingTag(false) call which if completed, calls sdk finishLinkingTag();
 * onTagLinkingComplete() and onTagLinkingFailed() cancel the timer before calling finish linking tag.
 */

public class LinkTagScanHandler implements VehicleTagLinkingListener {

    public static LinkTagScanHandler mLinkTagScanHandler = null;
    public Model mModel;
    private  static final String TAG="LinkTagScanHandler";
    public final int DELAY = 10000; //10 secs timer for finish linking tag
    public static Timer timer;
    public boolean isTimerRunning = false;
    public LinkTagScanSubscriber mTagScanSubscriber;

    /**
     * Lazily creates one shared handler; the model passed on later calls is ignored.
     */
    public static LinkTagScanHandler getInstance(Model model) {
        if (mLinkTagScanHandler == null)
            mLinkTagScanHandler = new LinkTagScanHandler(model);
        return mLinkTagScanHandler;
    }

    public LinkTagScanHandler(Model model) {
        mModel = model;
    }

    public void beginLinkingTag(long vehicleId) {
        mModel.getVehicleTagsManager().beginLinkingTag(this, vehicleId);
    }

    public void confirmLinkingTag() {
        mModel.getVehicleTagsManager().confirmLinkingTag();
    }

    /**
     * Passing true finishes at once and cancels any pending fallback. Passing false arms the timer
     * only if none is running, so repeated calls within the ten seconds do not push the deadline
     * back.
     */
    public void finishLinkingTag(boolean isCommandComplete) {
        if (isCommandComplete){//if all commands are complete
            mModel.getVehicleTagsManager().finishLinkingTag();
            cancelTimer();
        }else
            if (!isTimerRunning){
            isTimerRunning = true;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. Clearing the flag first lets a later false
                    // call arm a fresh timer once this one has fired.
                    cancelTimer();
                    CLog.w(TAG, "finishLinkingTag called after 10 second delay", null);
                    mModel.getVehicleTagsManager().finishLinkingTag();
                }
            }, DELAY);
        }
    }

    private synchronized void cancelTimer(){
        isTimerRunning = false;
        if (timer != null) timer.cancel();
    }

    public void indicateLinkingTag(boolean shouldShowAsActive, boolean hasConfirmed) {
        mModel.getVehicleTagsManager().indicateLinkingTag(shouldShowAsActive,hasConfirmed);
    }

    /**
     * Callbacks are dropped when no subscriber is set or the fragment is not live.
     */
    private boolean isNotSafeToProceed(){
        return (mTagScanSubscriber == null || !LinkTagScanFragment.isFragmentLive);
    }

    @Override
    public void onTagLinkingConfirm(String tagId,boolean supportsProgressPrompting, boolean supportsCanDeviceCommunicationCheck) {
        if (isNotSafeToProceed()) return;
        mTagScanSubscriber.notifyOnTagLinkingConfirm(tagId,supportsProgressPrompting,
                supportsCanDeviceCommunicationCheck);
    }

    @Override
    public void onTagLinkingComplete(long vehicleId, String tagId) {
        // The timer is cancelled and linking finished before the live check, so the SDK flow ends
        // even when no screen receives the result.
        cancelTimer();
        mModel.getVehicleTagsManager().finishLinkingTag();
        if (isNotSafeToProceed()) return;
        mTagScanSubscriber.notifyOnTagLinkingComplete(vehicleId,tagId);
    }

    @Override
    public void onTagLinkingFailed(long vehicleId,String tagId, VehicleTagLinkingError err) {
        cancelTimer();
        mModel.getVehicleTagsManager().finishLinkingTag();
        if (isNotSafeToProceed()) return;
        mTagScanSubscriber.notifyOnTagLinkingFailed(vehicleId,tagId, err);
    }

    public void subscribeToTagLinkingStatus(LinkTagScanSubscriber tagScanSubscriber){
        mTagScanSubscriber = tagScanSubscriber;
    }
}
