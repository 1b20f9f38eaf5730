package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;

/**
 * Explains family sharing before the user creates a family; the button creates it and opens the
 * family management screen.
 */
public class CreateFamilyNoticeFragment extends DwRxFragment {

    public CreateFamilyNoticeFragment() {
        mLayoutResId = R.layout.screen_family_notice;
        mTitleResId = R.string.family_decision_fragment_title;
    }

    @Override
    public void configureUI() {
        mFragmentView.findViewById(R.id.screen_family_create_button).setOnClickListener(v ->
                backgroundResult(() -> GroupManager.get().createAFamily(),
                        group -> mActivity.showFragment("FamilyManagementFragment"),
                        t -> errorAcknowledgeDialog(t, R.string.family_error_cannot_create_family)));
    }
}
