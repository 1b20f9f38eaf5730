package com.talvario.drivewell.app;

import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;

/**
 * Joins a family with the join code another member shared.
 */
public class FamilyJoinByCodeFragment extends DwRxFragment {

    public FamilyJoinByCodeFragment() {
        mLayoutResId = R.layout.screen_family_join;
        mTitleResId = R.string.family_join_title;
    }

    @Override
    public void configureUI() {
        EditText code = mFragmentView.findViewById(R.id.screen_family_join_code);
        mFragmentView.findViewById(R.id.screen_family_join_button).setOnClickListener(v -> {
            hideSoftKeyboard();
            String joinCode = code.getText().toString().trim();
            if (joinCode.isEmpty()) {
                return;
            }
            backgroundResult(() -> GroupManager.get().joinGroup(joinCode),
                    group -> mActivity.showFragment("FamilyManagementFragment"),
                    t -> errorAcknowledgeDialog(t, R.string.family_error_cannot_join_family));
        });
    }
}
