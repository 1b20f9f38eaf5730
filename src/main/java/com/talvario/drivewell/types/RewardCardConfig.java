package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

/**
 * Remote reward card config. Absent JSON fields stay null until setDefaults fills them.
 */
public class RewardCardConfig {
    @SerializedName("show_currency_symbol")
    public Boolean showCurrencySymbol;
    @SerializedName("round_to_whole")
    public Boolean roundToWhole;
    @SerializedName("show_progress_bar")
    public Boolean showProgressBar;
    @SerializedName("show_improvement_goal")
    public Boolean showImprovementGoal;
    @SerializedName("hide_progress_bar_before_effective_date")
    public Boolean hideProgressBarBeforeEffectiveDate;
    @SerializedName("hide_improvement_goal_before_effective_date")
    public Boolean hideImprovementGoalBeforeEffectiveDate;
    @SerializedName("redeem_rewards_after_effective_date")
    public Boolean redeemRewardsAfterEffectiveDate;
    @SerializedName("allowed_reward_types")
    public String[] allowedRewardTypes;
    @SerializedName("should_hide_empty_redeemable_reward_category")
    public Boolean shouldHideEmptyRedeemableRewardCategory;
    @SerializedName("show_rewards_as_points")
    public Boolean showRewardsAsPoints;
    @SerializedName("currency_to_points_multiplier")
    public Integer currencyToPointsMultiplier;

    public RewardCardConfig(boolean showCurrencySymbol, boolean roundToWhole, boolean showProgressBar,
                            boolean showImprovementGoal, boolean hideProgressBarBeforeEffectiveDate,
                            boolean hideImprovementGoalBeforeEffectiveDate, boolean redeemRewardsAfterEffectiveDate,
                            String[] allowedRewardTypes, boolean shouldHideEmptyRedeemableRewardCategory,
                            boolean showRewardsAsPoints, int currencyToPointsMultiplier) {
        this.showCurrencySymbol = showCurrencySymbol;
        this.roundToWhole = roundToWhole;
        this.showProgressBar = showProgressBar;
        this.showImprovementGoal = showImprovementGoal;
        this.hideProgressBarBeforeEffectiveDate = hideProgressBarBeforeEffectiveDate;
        this.hideImprovementGoalBeforeEffectiveDate = hideImprovementGoalBeforeEffectiveDate;
        this.redeemRewardsAfterEffectiveDate = redeemRewardsAfterEffectiveDate;
        this.allowedRewardTypes = allowedRewardTypes;
        this.shouldHideEmptyRedeemableRewardCategory = shouldHideEmptyRedeemableRewardCategory;
        this.showRewardsAsPoints = showRewardsAsPoints;
        this.currencyToPointsMultiplier = currencyToPointsMultiplier;
    }

    public void setDefaults(RewardCardConfig config) {
        if (showCurrencySymbol == null) showCurrencySymbol = config.showCurrencySymbol;
        if (roundToWhole == null) roundToWhole = config.roundToWhole;
        if (showProgressBar == null) showProgressBar = config.showProgressBar;
        if (showImprovementGoal == null) showImprovementGoal = config.showImprovementGoal;
        if (hideProgressBarBeforeEffectiveDate == null) hideProgressBarBeforeEffectiveDate = config.hideProgressBarBeforeEffectiveDate;
        if (hideImprovementGoalBeforeEffectiveDate == null) hideImprovementGoalBeforeEffectiveDate = config.hideImprovementGoalBeforeEffectiveDate;
        if (redeemRewardsAfterEffectiveDate == null) redeemRewardsAfterEffectiveDate = config.redeemRewardsAfterEffectiveDate;
        if (allowedRewardTypes == null) allowedRewardTypes = config.allowedRewardTypes;
        if (shouldHideEmptyRedeemableRewardCategory == null) shouldHideEmptyRedeemableRewardCategory = config.shouldHideEmptyRedeemableRewardCategory;
        if (showRewardsAsPoints == null) showRewardsAsPoints = config.showRewardsAsPoints;
        if (currencyToPointsMultiplier == null) currencyToPointsMultiplier = config.currencyToPointsMultiplier;
    }
}
