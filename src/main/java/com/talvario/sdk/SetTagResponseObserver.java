/*
 * Handles the backend's reply to every set-vehicle-tag request, both first links and restores of
 * the previous tag. For a tag whose selected entry is flagged isNewInactiveUUID, it decodes each
 * returned instruction and writes it to the tag in list order. It then schedules
 * RestoreActivationTask on the owner's handler 1 s later, which leads to
 * VehicleTagLinker.checkAuthorizeComplete. Active tags finish at once through
 * notifyLinkingCompleteStatic. Errors go through the owner's error mapping, except during a
 * restore, which reports ERROR_ACTIVATION_COMMANDS_FAILED.
 */
package com.talvario.sdk;

import android.util.Base64;

import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.VehicleTagLinkingError;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public class SetTagResponseObserver implements Observer<SetVehicleTagResponse> {

    /**
     * The linker whose shared session fields are read when the reply arrives, not when the request
     * was sent.
     */
    public final VehicleTagLinker owner;

    public SetTagResponseObserver(VehicleTagLinker owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(SetVehicleTagResponse tagResponse) {
        String mac = tagResponse.tagMacAddress;

        // restoringPrevTag only changes logging here; the reply is otherwise handled like a first
        // link.
        if (owner.restoringPrevTag) {
            CLog.i("VehicleTagLinker", null, "Successfully restored prev tag: " + mac, null);
        }

        // handleNetworkError does nothing when no tag is selected, so a reply arriving after
        // finishLinkingTag has cleared the session is dropped.
        if (owner.getSelectedTag() == null || owner.vehicleId == null) {
            owner.handleNetworkError(null);
            return;
        }

        if (owner.getSelectedTag().isNewInactiveUUID) {
            //start activation command sequence
            try {
                // Instructions are written in list order in ServerSigned mode, and the first
                // failed write stops the sequence. An exception, such as malformed Base64 in
                // "data" or a null list, also ends with ERROR_WRITE_TO_TAG_FAILED. An empty list
                // writes nothing and goes straight to the delayed check.
                for (Map<String, String> instruction : tagResponse.instructions) {
                    byte[] value = Base64.decode(instruction.get("data"), Base64.NO_WRAP);
                    if (!owner.getTagAccess().write(owner.writeCharacteristic,
                                                                    value, TagSynchronousAccess.WriteMode.ServerSigned)) {
                        VehicleTagLinker.reportLinkingErrorStatic(owner, VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                        return;
                    }
                }
            } catch (Exception e) {
                VehicleTagLinker.reportLinkingErrorStatic(owner, VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            }

            // check the authorization after a short delay
            TagAuthorizer authorizer = owner.getAuthorizer();
            // These values are captured now so that the delayed check uses this session's
            // authorizer, access and MACs even if the fields change during the 1 s delay.
            TagSynchronousAccess tagAccess = owner.getTagAccess();
            Long vId = owner.vehicleId;
            String macAddress = owner.linkTagMac;
            // After 1000 ms the handler runs RestoreActivationTask, which starts a thread that
            // runs checkAuthorizeComplete with the captured values.
            owner.getHandler().postDelayed(new RestoreActivationTask(this, authorizer, tagAccess, vId, macAddress), 1000L);
        } else {
            // Active tags need no activation commands, so the link reply alone completes the flow.
            VehicleTagLinker.notifyLinkingCompleteStatic(owner);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (owner.getSelectedTag() == null || owner.vehicleId == null) {
            owner.handleNetworkError(null);
            return;
        }

        // During a restore the error is reported directly instead of being mapped through
        // handleNetworkError by its message.
        if (owner.restoringPrevTag) {
            CLog.i("VehicleTagLinker", null, "Probably failed to restore old tag: " + owner.linkTagMac, null);
            VehicleTagLinker.reportLinkingErrorStatic(owner, VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
        } else {
            owner.handleNetworkError(e);
        }
    }

    @Override
    public void onComplete() {

    }
}
