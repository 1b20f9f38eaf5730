package com.talvario.drivewell.app;

import android.content.Intent;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.groups.Group;

/**
 * Shows the family join code and shares it with new members through any app.
 */
public class FamilyInviteNewMembersFragment extends DwRxFragment {

    public FamilyInviteNewMembersFragment() {
        mLayoutResId = R.layout.screen_family_invite;
        mTitleResId = R.string.family_invite_title;
    }

    @Override
    public void configureUI() {
        synchFamily(groupManager -> {
            Group family = groupManager.getFamilyGroup();
            if (family == null) {
                acknowledgeDialog(R.string.family_generic_error_dialog_title, R.string.family_no_family);
                return;
            }
            setTextView(R.id.screen_family_code, family.joinCode);
            mFragmentView.findViewById(R.id.screen_family_share_button).setOnClickListener(v -> {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.family_invite_text, getString(R.string.app_name), family.joinCode));
                startActivity(Intent.createChooser(share, getString(R.string.family_invite_title)));
            });
        });
    }
}
