/*
 * After the base UI is built, caps input length from the usernameEditMaxLength resource, only when
 * the selected profile item is the username.
 */
package com.talvario.sdkplayground;

import com.talvario.drivewell.R;

public class EditProfileFragment extends com.talvario.drivewell.app.EditProfileFragment {
    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        return fragment;
    }

    @Override
    public void configureUI() {
        super.configureUI();
        if (selectedProfileItem.getHeaderResourceId() == R.string.profile_username) {
            selectedProfileItem.setMaxLength(getResources().getInteger(R.integer.usernameEditMaxLength));
        }
    }
}
