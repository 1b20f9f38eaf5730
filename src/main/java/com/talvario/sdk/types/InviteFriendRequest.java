package com.talvario.sdk.types;

import java.util.List;

/**
 * Invites friends by email or mobile number.
 */
public class InviteFriendRequest {
    public List<Invitee> to;

    public InviteFriendRequest(List<Invitee> to) {
        this.to = to;
    }

    /** The first invitee mobile number, or null when nobody is invited by mobile. */
    public String getMobile() {
        if (to != null) {
            for (Invitee i : to) {
                if (i.mobile != null) {
                    return i.mobile;
                }
            }
        }
        return null;
    }

    public static class Invitee {
        public String name;
        public String email;
        public String mobile;

        public Invitee(String name, String email, String mobile) {
            this.name = name;
            this.email = email;
            this.mobile = mobile;
        }

        @Override
        public String toString() {
            return "Invitee[" + name + " " + email + " " + mobile + "]";
        }
    }
}
