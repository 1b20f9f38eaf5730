package com.talvario.sdk.types;

/**
 * balance is the rewards balance left after the claim.
 */
public class ClaimRewardResponse extends AppServerResponse {
    public Float balance;
}
