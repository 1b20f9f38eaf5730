package com.talvario.sdk.types;

/**
 * Claims a reward for the given amount of points.
 */
public class ClaimRewardRequest {
    public String rewardId;
    public Float amount;

    public ClaimRewardRequest(String rewardId, Float amount) {
        this.rewardId = rewardId;
        this.amount = amount;
    }
}
