package com.talvario.sdk.types;

public class GetRewardsBalanceResponse extends AppServerResponse {
    public Float balance;
}
