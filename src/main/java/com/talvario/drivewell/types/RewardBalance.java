package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

/**
 * Reward balance of the user.
 */
public class RewardBalance {
    public int balance;

    @SerializedName("ever_eligible")
    public boolean everEligible;

    @SerializedName("num_rewards_claimed")
    public int numRewardsClaimed;

    @Override
    public String toString() {
        return "RewardBalance [balance=" + balance + ", everEligible=" + everEligible
                + ", numRewardsClaimed=" + numRewardsClaimed + "]";
    }
}
