package com.talvario.drivewell.app;

import android.widget.EditText;

import com.talvario.drivewell.R;

/**
 * Adds a friend with the invite code they sent; the friends leaderboard follows.
 */
public class AddFriendFragment extends DwRxFragment {

    public AddFriendFragment() {
        mLayoutResId = R.layout.screen_add_friend;
        mTitleResId = R.string.add_friend_title;
    }

    @Override
    public void configureUI() {
        EditText code = mFragmentView.findViewById(R.id.screen_add_friend_code);
        mFragmentView.findViewById(R.id.screen_add_friend_button).setOnClickListener(v -> {
            hideSoftKeyboard();
            String inviteCode = code.getText().toString().trim();
            if (!inviteCode.isEmpty()) {
                mModel.getFriendManager().pushAcceptFriendInvite(inviteCode, null);
                mActivity.showFragment("LeaderboardFragment");
            }
        });
    }
}
