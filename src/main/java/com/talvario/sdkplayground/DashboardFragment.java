/*
 * Dashboard fragment whose only change is that getRewardCardManager returns a new
 * NewRewardsCardManager on each call; newInstance also logs each creation.
 */
package com.talvario.sdkplayground;

import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.cards.new_reward.NewRewardsCardManager;
import com.talvario.sdk.CLog;

/**
 * Fragment used by the dashboard screen of DriveWell
 */
public class DashboardFragment extends com.talvario.drivewell.app.DashboardFragment {

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        CLog.v("DashboardFragment", "DashboardFragment newInstance");
        return fragment;
    }

    @Override
    public DashboardCardManager getRewardCardManager() {
        return new NewRewardsCardManager();
    }
}
