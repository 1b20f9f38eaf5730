package com.talvario.drivewell.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.BadgeAdapter;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.ProfileFragment;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Delay;

/**
 * The badges section of the profile screen. Shows the stored badges, then the ones pulled from
 * the server (both arrive on the event bus).
 */
public class AchievementsCardManager {
    public DwApp mActivity;
    public Model mModel;
    public View mView;
    public BadgeAdapter mAdapter;
    public boolean mRegistered;

    public View onActivityCreated(ProfileFragment fragment, LinearLayout parent) {
        mActivity = fragment.mActivity;
        mModel = fragment.mModel;
        mView = LayoutInflater.from(mActivity).inflate(R.layout.widget_achievements_card, parent, false);
        mAdapter = new BadgeAdapter(mActivity, null);
        GridView grid = mView.findViewById(R.id.widget_achievements_grid);
        grid.setAdapter(mAdapter);
        return mView;
    }

    public void onProfileAchievementResumed() {
        if (!mRegistered) {
            BusProvider.BUS.register(this);
            mRegistered = true;
        }
        if (mModel != null) {
            mModel.getScoreManager().loadBadges(null);
            mModel.getScoreManager().pullBadges(Delay.OK, null);
        }
    }

    public void onProfileAchievementPaused() {
        if (mRegistered) {
            BusProvider.BUS.unregister(this);
            mRegistered = false;
        }
    }

    @Subscribe
    public void onBadges(final BadgesResponse response) {
        if (response == null || response.badges == null || mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(() -> mAdapter.setBadges(response.badges));
    }
}
