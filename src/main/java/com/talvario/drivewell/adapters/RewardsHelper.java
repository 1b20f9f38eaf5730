package com.talvario.drivewell.adapters;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.RewardSettings;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.RewardUtils;
import com.talvario.sdk.Model;

/**
 * Reward program settings for the rewards screens. settings() is null while the company has no
 * rewards settings config.
 */
public class RewardsHelper {
    public static Context sContext;

    public static void init(Model model) {
        sContext = model.getContext();
    }

    public static RewardSettings settings() {
        if (sContext == null) {
            return null;
        }
        String configValue = ConfigUtils.getConfigValue(sContext.getString(R.string.mobile_config_key_rewards_settings), "");
        if (configValue == null || configValue.trim().isEmpty()) {
            return null;
        }
        return RewardUtils.getRewardSettingsConfig(sContext);
    }
}
