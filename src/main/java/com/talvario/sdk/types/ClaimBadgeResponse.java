package com.talvario.sdk.types;

import java.util.List;

/**
 * The badge list after a claim; stored as the current badges.
 */
public class ClaimBadgeResponse extends AppServerResponse {
    public List<Badge> badges;
}
