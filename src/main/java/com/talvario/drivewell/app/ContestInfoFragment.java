package com.talvario.drivewell.app;

import com.talvario.drivewell.R;

/**
 * Rules and prizes of the current driving contest, from the CONTEST_INFO marketing material.
 */
public class ContestInfoFragment extends DwRxFragment {

    public ContestInfoFragment() {
        mLayoutResId = R.layout.screen_web;
        mTitleResId = R.string.contest_info_title;
    }

    @Override
    public void configureUI() {
        showMarketing("CONTEST_INFO");
    }
}
