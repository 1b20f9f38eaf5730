package com.talvario.drivewell.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Delay;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the user's badges; achieved ones show their image, each opens the badge dialog.
 */
public class AchievementsFragment extends DwRxFragment {
    public final List<Badge> mBadges = new ArrayList<>();
    public BaseAdapter mAdapter;

    public AchievementsFragment() {
        mLayoutResId = R.layout.screen_grid;
        mTitleResId = R.string.achievements_title;
    }

    @Override
    public void configureUI() {
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mBadges.size();
            }

            @Override
            public Object getItem(int position) {
                return mBadges.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mActivity);
                image.setAdjustViewBounds(true);
                mActivity.fillBadge(position, mBadges, image);
                return image;
            }
        };
        ((GridView) mFragmentView.findViewById(R.id.screen_grid)).setAdapter(mAdapter);
        mModel.getScoreManager().loadBadges(this::onBadges);
        mModel.getScoreManager().pullBadges(Delay.NONE, this::onBadges);
    }

    public void onBadges(BadgesResponse response) {
        if (response == null || response.badges == null || !isAdded()) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            mBadges.clear();
            mBadges.addAll(response.badges);
            mAdapter.notifyDataSetChanged();
        });
    }
}
