package com.talvario.sdk.types;

/**
 * Screens known to the SDK. Each constant carries its analytics category string.
 */
public enum AppAnalyticsScreenDefault implements AppAnalyticsScreen {
    OVERVIEW("cmt_overview"),
    TRIPLIST("cmt_triplist"),
    TRIP_DETAILS("cmt_trip_details"),
    LEADERBOARDS("cmt_leaderboards"),
    REWARDS("cmt_rewards"),
    TERMS("cmt_terms"),
    LOCATION_PERMISSION("cmt_location_permission");

    private final String category;

    AppAnalyticsScreenDefault(String category) {
        this.category = category;
    }

    @Override
    public String getCategory() {
        return category;
    }
}
