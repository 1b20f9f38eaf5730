/*
 * Provides the hooks that decide banner display: a screen name for a fragment tag, the analytics
 * screen, visibility timing, whether a banner is shown, and whether two configurations are the
 * same banner. Apart from the tag lookup and the key comparison, each hook returns a fixed answer.
 */
package com.talvario.drivewell.util;

import android.content.Context;

import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.managers.models.EngagementBannerConfiguration;
import com.talvario.sdk.types.AppAnalyticsScreen;

public class BannerUtils {
    public DwApp dwApp;

    public BannerUtils(DwApp dwApp) {
        this.dwApp = dwApp;
    }

    /**
     * Only "DashboardFragment" maps to "dash"; any other tag gives "". A null tag throws
     * NullPointerException from the string switch.
     */
    public String screenNameForTag(String screenTag) {
        switch (screenTag) {
            case "DashboardFragment":
                return "dash";
        }
        return "";
    }

    public AppAnalyticsScreen bannerAnalytics(String bannerType) {
        return null;
    }

    public boolean shouldTimeBannerVisibility(String bannerType) {
        return false;
    }

    public void onBannerVisibilityTimeout(String bannerType) {
    }

    public boolean shouldShowBanner(Context context, String bannerType) {
        return true;
    }

    /**
     * Config keys are compared without regard to case, so "Promo" and "promo" match. If either key
     * is null the result is false, even when both are null.
     */
    public boolean isSameBanner(EngagementBannerConfiguration currentConfiguration, EngagementBannerConfiguration config) {
        return  currentConfiguration.getConfigKey() != null &&
                config.getConfigKey() != null &&
                currentConfiguration.getConfigKey().equalsIgnoreCase(config.getConfigKey());
    }
}
