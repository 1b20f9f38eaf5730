package com.talvario.drivewell.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the page named by an open-page deep link (lower-case key) to a screen tag, and tells
 * marketing target views apart.
 */
public class DeepLinkHandler {
    public static final Map<String, String> PAGES = new HashMap<>();

    static {
        PAGES.put("dashboard", "DashboardFragment");
        PAGES.put("trips", "TripListFragment");
        PAGES.put("leaderboard", "LeaderboardFragment");
        PAGES.put("fbconnect", "LeaderboardFragment");
        PAGES.put("achievements", "AchiementsFragment");
        PAGES.put("rewards", "RewardsFragment");
        PAGES.put("profile", "ProfileFragment");
        PAGES.put("settings", "SettingsFragment");
        PAGES.put("help", "HelpFragment");
        PAGES.put("faq", "FaqFragment");
        PAGES.put("vehicles", "VehiclesFragment");
        PAGES.put("streaks", "StreaksFragment");
        PAGES.put("trends", "TrendsFragment");
        PAGES.put("family", "FamilyManagementFragment");
        PAGES.put("invite_friends", "InviteFriendsFragment");
        PAGES.put("more", "MoreFragment");
        PAGES.put("safety_reminder", "SafetyReminderFragment");
    }

    public final DwApp mActivity;

    public DeepLinkHandler(DwApp activity) {
        mActivity = activity;
    }

    public boolean containsKey(String page) {
        return PAGES.containsKey(page);
    }

    public String getTag(String page) {
        return PAGES.get(page);
    }

    /** A TARGET_VIEW_ key with marketing content to show. */
    public boolean isTargetView(String key) {
        return key.startsWith("TARGET_VIEW_")
                && MarketingMaterialsManager.get(mActivity).getTargetViewContent(key) != null;
    }
}
