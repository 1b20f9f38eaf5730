package com.talvario.sdk.types;

import java.util.List;

/**
 * Bus event after an invitation request: who was invited, whether it succeeded, and whether an
 * invitee was invited by mobile.
 */
public class InviteFriendResponse {
    public final List<InviteFriendRequest.Invitee> invitees;
    public final boolean isSuccess;
    public final boolean hasMobile;

    public InviteFriendResponse(List<InviteFriendRequest.Invitee> invitees, boolean isSuccess, boolean hasMobile) {
        this.invitees = invitees;
        this.isSuccess = isSuccess;
        this.hasMobile = hasMobile;
    }
}
