package com.talvario.drivewell.app;

import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.FeedbackSource;

import java.util.Arrays;

/**
 * Help menu: frequently asked questions, contact us, terms and conditions.
 */
public class HelpFragment extends DwRxFragment {

    public static DwFragment newInstance() {
        return new HelpFragment();
    }

    public HelpFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.help_title;
    }

    @Override
    public void configureUI() {
        showRows(Arrays.asList(getString(R.string.help_faq), getString(R.string.help_contact_us), getString(R.string.help_terms)));
        ((ListView) mFragmentView.findViewById(R.id.screen_list)).setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                mActivity.showFragment("FaqFragment");
            } else if (position == 1) {
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.FEEDBACK_POPUP));
            } else {
                mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
            }
        });
    }
}
