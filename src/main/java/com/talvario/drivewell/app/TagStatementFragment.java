package com.talvario.drivewell.app;

import com.talvario.drivewell.R;

/**
 * Statement about the Bluetooth tag, from the TAG_STATEMENT marketing material.
 */
public class TagStatementFragment extends DwRxFragment {
    public static DwFragment newInstance() {
        return new TagStatementFragment();
    }

    public TagStatementFragment() {
        mLayoutResId = R.layout.screen_web;
        mTitleResId = R.string.tag_statement_title;
    }

    @Override
    public void configureUI() {
        showMarketing("TAG_STATEMENT");
    }
}
