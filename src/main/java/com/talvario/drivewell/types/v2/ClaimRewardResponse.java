package com.talvario.drivewell.types.v2;

import com.talvario.sdk.types.AppServerResponse;

/**
 * Response of claim_reward_v2: the balance left after the claim.
 */
public class ClaimRewardResponse extends AppServerResponse {
    public float balance;

    @Override
    public String toString() {
        return "ClaimRewardResponse [balance=" + balance + "]";
    }
}
