package com.talvario.sdk.types;

import java.util.List;

/**
 * Badge ids the user claims.
 */
public class ClaimBadgesRequest {
    public List<String> badgeIds;

    public ClaimBadgesRequest(List<String> badgeIds) {
        this.badgeIds = badgeIds;
    }
}
