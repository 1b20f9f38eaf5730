package com.talvario.drivewell.app;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talvario.drivewell.R;
import com.talvario.sdk.util.PermissionUtils;

/**
 * Tab host: one page per tag of R.array.tab_fragment_tags, titled from R.array.tab_titles, shown
 * in the activity's tab bar.
 */
public class TabFragment extends DwFragment {
    public static final String TAG = "TabFragment";
    public static final String TAB_INDEX_TO_SHOW = "TAB_INDEX_TO_SHOW";

    public ViewPager mPager;
    public TabPagerAdapter mAdapter;
    public int mShownPosition;

    public static TabFragment newInstance() {
        return new TabFragment();
    }

    public TabFragment() {
        mLayoutResId = R.layout.screen_tabs;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPager = mFragmentView.findViewById(R.id.screen_tab_pager);
        mAdapter = new TabPagerAdapter();
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // the page left disappears and the page selected appears, as the analytics screen of its position
                analyticsLogger.logAnalytics(mShownPosition, false);
                analyticsLogger.logAnalytics(mShownPosition = position, true);
                mActivity.onPageSelected(position, (int) mAdapter.getItemId(position));
            }
        });
        TabLayout tabs = mActivity.findViewById(R.id.tabs);
        if (tabs != null) {
            tabs.setupWithViewPager(mPager);
        }
        if (getArguments() != null && getArguments().containsKey(TAB_INDEX_TO_SHOW)) {
            selectTab(getArguments().getInt(TAB_INDEX_TO_SHOW));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // an expired trial leaves only TrialExpiredFragment, which returns here once the date allows
        if (mModel.getAccountManager().getDaysRemainingInTrial() < 0) {
            mActivity.popBackStack(true);
            mActivity.showFragment("TrialExpiredFragment");
        } else if (mActivity.getFirstAuthenticationToggle()) {
            // a new user's first landing here starts the permission onboarding, once
            mActivity.cleanFirstAuthenticationToggle();
            Bundle args = new Bundle();
            args.putBoolean("IS_REGISTRATION", true);
            if (mActivity.shouldRequestLocationPermissions() && !PermissionUtils.hasFullLocationPermissions(mActivity)) {
                mActivity.showFragment(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? RequestAllLocationPermissionsFragment.TAG : RequestLocationPermissionFragment.TAG, args);
            } else if (mActivity.shouldRequestUserActivityPermissions() && !PermissionUtils.hasUserActivityPermissions(mActivity)) {
                mActivity.showActivityPermissionFragment();
            }
        }
    }

    public void selectTab(int index) {
        if (mPager != null && index >= 0 && index < mAdapter.getCount()) {
            mPager.setCurrentItem(index);
        }
    }

    public Fragment getFragmentAtPosition(int position) {
        return mAdapter == null ? null : mAdapter.mPages.get(position);
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        public final String[] mTags = getResources().getStringArray(R.array.tab_fragment_tags);
        public final String[] mTitles = getResources().getStringArray(R.array.tab_titles);
        public final SparseArray<Fragment> mPages = new SparseArray<>();

        public TabPagerAdapter() {
            super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            DwFragment fragment = mActivity.getNewOverrideFragment(mTags[position]);
            return fragment != null ? fragment : mActivity.getNewDefaultFragment(mTags[position]);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mPages.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTags.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position < mTitles.length ? mTitles[position] : mTags[position];
        }
    }
}
