package com.talvario.drivewell.types.v2;

import com.talvario.sdk.types.AppServerResponse;

/**
 * Response of get_rewards_balance_v2.
 */
public class GetRewardsBalanceV2Response extends AppServerResponse {
    public float balance;

    @Override
    public String toString() {
        return "GetRewardsBalanceV2Response [balance=" + balance + "]";
    }
}
