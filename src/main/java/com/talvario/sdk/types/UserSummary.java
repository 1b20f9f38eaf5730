package com.talvario.sdk.types;

/**
 * The user's score and trip counts.
 */
public class UserSummary extends AppServerResponse {
    public double score;
    public TripMetrics tripMetrics;

    public static class TripMetrics {
        public int totalTrips;
        public int userScoreTrips;
    }
}
