package com.talvario.drivewell.app;

import android.widget.GridView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.BadgeAdapter;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Delay;

/**
 * Grid of the user's badges; achieved ones show their image, each opens the badge dialog.
 */
public class AchievementsFragment extends DwRxFragment {
    public BadgeAdapter mAdapter;

    public AchievementsFragment() {
        mLayoutResId = R.layout.screen_grid;
        mTitleResId = R.string.achievements_title;
    }

    @Override
    public void configureUI() {
        mAdapter = new BadgeAdapter(mActivity, null);
        ((GridView) mFragmentView.findViewById(R.id.screen_grid)).setAdapter(mAdapter);
        mModel.getScoreManager().loadBadges(this::onBadges);
        mModel.getScoreManager().pullBadges(Delay.NONE, this::onBadges);
    }

    public void onBadges(BadgesResponse response) {
        if (response == null || response.badges == null || !isAdded()) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            mAdapter.setBadges(response.badges);
        });
    }
}
