package com.talvario.drivewell.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTips;

import java.util.ArrayList;
import java.util.List;

/**
 * Driving tips, one page each; stored tips show first and are replaced by freshly pulled ones.
 */
public class TipsViewPagerFragment extends DwRxFragment {
    public final List<String> mTips = new ArrayList<>();
    public PagerAdapter mAdapter;

    public static DwFragment newInstance() {
        return new TipsViewPagerFragment();
    }

    public TipsViewPagerFragment() {
        mLayoutResId = R.layout.screen_tips;
        mTitleResId = R.string.tips_title;
    }

    @Override
    public void configureUI() {
        mAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mTips.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TextView page = new TextView(mActivity);
                page.setGravity(Gravity.CENTER);
                page.setPadding(48, 48, 48, 48);
                page.setText(mTips.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return POSITION_NONE;
            }
        };
        ((ViewPager) mFragmentView.findViewById(R.id.screen_tips_pager)).setAdapter(mAdapter);
        mModel.getScoreManager().loadDrivingTips(this::onTips);
        mModel.getScoreManager().pullDrivingTips(Delay.NONE, this::onTips);
    }

    public void onTips(DrivingTips tips) {
        if (tips == null || tips.tips == null || !isAdded()) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            mTips.clear();
            mTips.addAll(tips.tips);
            mAdapter.notifyDataSetChanged();
        });
    }
}
