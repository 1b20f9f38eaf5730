package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.cards.LatestTripCardManager;
import com.talvario.drivewell.cards.LeaderboardCardManager;
import com.talvario.drivewell.cards.StreaksCardManager;
import com.talvario.drivewell.managers.AppExperienceManager;
import com.talvario.drivewell.util.SafetyReminderController;
import com.squareup.otto.Subscribe;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.UserSummaryResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard: a column of cards (latest trip, rewards, streaks, leaderboard), each built and
 * refreshed by its card manager.
 */
public class DashboardFragment extends DwFragment {
    public static final String TAG = "DashboardFragment";
    /** Set on login so that the next dashboard resume pulls the trip list at once. */
    public static boolean FORCE_REFRESH = false;

    public final List<DashboardCardManager> mCardManagers = new ArrayList<>();
    public final Subscriber mSubscriber = new Subscriber();

    /** Registered separately, as the bus only sees methods declared by the registered class. */
    public class Subscriber {
        @Subscribe
        public void onUserSummary(UserSummaryResponse summary) {
            checkAndShowFirstDriveDialogs(summary);
            if (isAdded() && mActivity.mProfile != null && summary.tripMetrics != null) {
                new AppExperienceManager(mActivity).showAppExperiencePopupBasedOnConstraints(summary);
            }
        }
    }

    public static DwFragment newInstance() {
        CLog.v(TAG, "DashboardFragment newInstance");
        return new DashboardFragment();
    }

    public DashboardFragment() {
        mLayoutResId = R.layout.screen_dashboard;
    }

    /** The rewards card; none by default. */
    public DashboardCardManager getRewardCardManager() {
        return null;
    }

    public List<DashboardCardManager> createCardManagers() {
        List<DashboardCardManager> managers = new ArrayList<>();
        managers.add(new LatestTripCardManager());
        DashboardCardManager rewards = getRewardCardManager();
        if (rewards != null) {
            managers.add(rewards);
        }
        managers.add(new StreaksCardManager());
        if (getResources().getBoolean(R.bool.enableLeaderboards)) {
            managers.add(new LeaderboardCardManager());
        }
        return managers;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewGroup container = mFragmentView.findViewById(R.id.screen_dashboard_cards);
        container.removeAllViews();
        mCardManagers.clear();
        for (DashboardCardManager manager : createCardManagers()) {
            manager.mActivity = mActivity;
            manager.mModel = mModel;
            manager.mDashboard = this;
            View card = manager.createView();
            if (card != null) {
                container.addView(card);
                mCardManagers.add(manager);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FORCE_REFRESH && mModel.isAuthenticated()) {
            FORCE_REFRESH = false;
            mModel.getTripManager().pullTripList(Delay.NONE, null);
        }
        BusProvider.bus.register(mSubscriber);
        for (DashboardCardManager manager : mCardManagers) {
            manager.onDashboardResumed();
        }
        showBanner(TAG, mFragmentView.findViewById(R.id.screen_dashboard_cards));
        if (mActivity.shouldShowWelcomeDialog()) {
            mActivity.setWelcomeDialogShown();
            mActivity.showDialog(R.string.menu_dashboard, R.string.dashboard_welcome_message, true);
        }
        if (mActivity.isSafetyReminderEnabled() && SafetyReminderController.getInstance().shouldShowSafetyReminder(mActivity)) {
            mActivity.showFragment(SafetyReminderFragment.TAG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.bus.unregister(mSubscriber);
        for (DashboardCardManager manager : mCardManagers) {
            manager.onDashboardPaused();
        }
    }
}
