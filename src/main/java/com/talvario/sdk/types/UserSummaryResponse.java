package com.talvario.sdk.types;

/**
 * customerMode is e.g. "TRIAL_USER"; competitionMode tells whether competitions are on.
 */
public class UserSummaryResponse extends UserSummary {
    public String customerMode;
    public boolean competitionMode;
}
