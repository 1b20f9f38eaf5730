/*
 * Holds reward program settings read from JSON through Gson's serialized names, with a nested type
 * for each score threshold and reward amount pair. Each field is boxed or a reference, so a key
 * missing from the JSON stays null. setDefaults then fills those null fields from a second
 * instance, which lets a partial payload be layered over a complete one.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RewardSettings {
    /**
     * The list is taken as given, so its order and any sorting by threshold come from the JSON or
     * the caller.
     */
    @SerializedName("reward_levels")
    public List<RewardLevels> rewardLevels;

    @SerializedName("reward_units")
    public String rewardUnits;

    @SerializedName("program_start_date_time")
    public String programStartDateTime;

    @SerializedName("program_end_date_time")
    public String programEndDateTime;

    /**
     * Integer rather than int, so a missing "reward_interval_days" key can be told apart from a
     * zero value and later filled by setDefaults.
     */
    @SerializedName("reward_interval_days")
    public Integer rewardIntervalDays;

    @SerializedName("minimum_distance_km")
    public Integer minimumDistanceKM;

    @SerializedName("allowed_reward_amounts")
    public String[] allowedRewardAmounts;

    /**
     * The int parameters are autoboxed, so an instance built here never has a null interval or
     * distance, while the reference fields may still be null.
     */
    public RewardSettings(
            List<RewardLevels> rewardLevels,
            String rewardUnits,
            String programStartDateTime,
            String programEndDateTime,
            int rewardIntervalDays,
            int minimumDistanceKM,
            String[] allowedRewardAmounts) {
        this.rewardLevels = rewardLevels;
        this.rewardUnits = rewardUnits;
        this.programStartDateTime = programStartDateTime;
        this.programEndDateTime = programEndDateTime;
        this.rewardIntervalDays = rewardIntervalDays;
        this.minimumDistanceKM = minimumDistanceKM;
        this.allowedRewardAmounts = allowedRewardAmounts;
    }

    /**
     * Copies a value from config only into fields that are still null; fields that are already
     * set, including zero values, are kept. config is only read for null fields, and the list and
     * array are assigned by reference, so both instances share them afterwards.
     */
    public void setDefaults(RewardSettings config) {
        if (rewardLevels == null) rewardLevels = config.rewardLevels;
        if (rewardUnits == null) rewardUnits = config.rewardUnits;
        if (programStartDateTime == null) programStartDateTime = config.programStartDateTime;
        if (programEndDateTime == null) programEndDateTime = config.programEndDateTime;
        if (rewardIntervalDays == null) rewardIntervalDays = config.rewardIntervalDays;
        if (minimumDistanceKM == null) minimumDistanceKM = config.minimumDistanceKM;
        if (allowedRewardAmounts == null) allowedRewardAmounts = config.allowedRewardAmounts;
    }

    /**
     * allowedRewardAmounts is left out of the string.
     */
    @Override
    public String toString() {
        return "RewardSettings{" +
                "rewardLevels=" + rewardLevels +
                ", rewardUnits='" + rewardUnits + '\'' +
                ", programStartDateTime=" + programStartDateTime +
                ", programEndDateTime=" + programEndDateTime +
                ", rewardIntervalDays=" + rewardIntervalDays +
                ", minimumDistanceKM=" + minimumDistanceKM +
                '}';
    }

    /**
     * An immutable pair of a score threshold and its reward amount, both read from
     * "score_threshold" and "reward_amount".
     */
    public static class RewardLevels {
        @SerializedName("score_threshold")
        public final float scoreThreshold;

        @SerializedName("reward_amount")
        public final float rewardAmount;

        public RewardLevels(float scoreThreshold, float rewardAmount) {
            this.scoreThreshold = scoreThreshold;
            this.rewardAmount = rewardAmount;
        }

        @Override
        public String toString() {
            return "RewardLevels{" +
                    "scoreThreshold=" + scoreThreshold +
                    ", rewardAmount=" + rewardAmount +
                    '}';
        }
    }
}
