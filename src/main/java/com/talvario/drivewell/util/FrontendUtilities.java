package com.talvario.drivewell.util;

import android.content.Context;

import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.drivewell.types.RewardSettings;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatting of reward amounts for display.
 */
public class FrontendUtilities {

    /**
     * Currency text using the reward settings' units (e.g. "$") and the card config's rounding and
     * symbol flags.
     */
    public static String formatCurrencyWithRewardSettings(Context context, float value) {
        RewardCardConfig cardConfig = RewardUtils.getRewardCardConfig(context);
        RewardSettings settings = RewardUtils.getRewardSettingsConfig(context);
        boolean roundToWhole = cardConfig.roundToWhole != null && cardConfig.roundToWhole;
        boolean showSymbol = cardConfig.showCurrencySymbol == null || cardConfig.showCurrencySymbol;
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(roundToWhole ? 0 : 2);
        format.setMaximumFractionDigits(roundToWhole ? 0 : 2);
        String amount = format.format(roundToWhole ? Math.round(value) : value);
        String units = settings != null && settings.rewardUnits != null ? settings.rewardUnits : "";
        return showSymbol ? units + amount : amount;
    }

    /**
     * The balance as whole points: balance times the configured points multiplier.
     */
    public static String getRewardBalanceAsPoints(float balance, Context context) {
        RewardCardConfig cardConfig = RewardUtils.getRewardCardConfig(context);
        int multiplier = cardConfig.currencyToPointsMultiplier != null ? cardConfig.currencyToPointsMultiplier : 1;
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(Math.round(balance * multiplier));
    }
}
