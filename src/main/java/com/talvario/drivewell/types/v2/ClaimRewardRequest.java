package com.talvario.drivewell.types.v2;

/**
 * Body of POST /mobile/v3/claim_reward_v2.
 */
public class ClaimRewardRequest {
    public String utid;
    public float amount;
    public float balance;

    public ClaimRewardRequest(String utid, float amount, float balance) {
        this.utid = utid;
        this.amount = amount;
        this.balance = balance;
    }
}
