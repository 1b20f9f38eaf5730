package com.talvario.drivewell.app;

import com.talvario.drivewell.R;

/**
 * How the insurance discount is earned, from the DISCOUNT_INFORMATION marketing material.
 */
public class DiscountInformationFragment extends DwRxFragment {
    public static DwFragment newInstance() {
        return new DiscountInformationFragment();
    }

    public DiscountInformationFragment() {
        mLayoutResId = R.layout.screen_web;
        mTitleResId = R.string.discount_information_title;
    }

    @Override
    public void configureUI() {
        showMarketing("DISCOUNT_INFORMATION");
    }
}
