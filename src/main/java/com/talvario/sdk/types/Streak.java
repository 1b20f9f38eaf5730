/*
 * Gson-mapped streak record: the handle is read from short lowercase JSON names such as "accel" or
 * "turn", while the current and best blocks carry start time (and, for best, end time) as strings
 * alongside distance, duration and trip count.
 */
package com.talvario.sdk.types;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class Streak {

    public enum Handle {
        @SerializedName("overall")
        OVERALL,
        @SerializedName("accel")
        ACCELERATION,
        @SerializedName("brake")
        BRAKING,
        @SerializedName("speeding")
        SPEEDING,
        @SerializedName("turn")
        CORNERING,
        @SerializedName("distraction")
        DISTRACTION
    }

    // CurrentStreak info for a specific streak Handle
    public static class CurrentStreak { public String startTs; public float distance; public float duration; public int tripCount; }

    // BestStreak info for a specific streak handle
    public static class BestStreak { public String startTs; public String endTs; public float distance; public float duration; public int tripCount; }

    public Handle handle;
    public CurrentStreak current;
    public BestStreak best;
}
