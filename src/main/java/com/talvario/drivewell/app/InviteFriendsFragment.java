package com.talvario.drivewell.app;

import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.talvario.drivewell.R;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.InviteFriendTask;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import java.util.Collections;

/**
 * Invites a friend by name and email or mobile number; for a mobile number the server's invite
 * text is sent by SMS.
 */
public class InviteFriendsFragment extends DwRxFragment {

    public InviteFriendsFragment() {
        mLayoutResId = R.layout.screen_invite_friends;
        mTitleResId = R.string.invite_friends_title;
    }

    @Override
    public void configureUI() {
        EditText name = mFragmentView.findViewById(R.id.screen_invite_name);
        EditText contact = mFragmentView.findViewById(R.id.screen_invite_contact);
        mFragmentView.findViewById(R.id.screen_invite_button).setOnClickListener(v -> {
            hideSoftKeyboard();
            String value = contact.getText().toString().trim();
            if (value.isEmpty()) {
                return;
            }
            boolean isEmail = value.contains("@");
            InviteFriendRequest request = new InviteFriendRequest(Collections.singletonList(new InviteFriendRequest.Invitee(
                    name.getText().toString().trim(), isEmail ? value : null,
                    isEmail ? null : SMSUtils.formatInputToUSCanadianNumber(value))));
            QueuedNetworkCallback<InviteFriendsResponse> done = response -> CLog.v(TAG, "invite sent");
            mModel.getTaskScheduler().runTask(new InviteFriendTask(request, done, mModel), Delay.NONE, done);
        });
    }

    @Subscribe
    public void onInviteFriendResponse(InviteFriendResponse response) {
        if (isAdded()) {
            toast(TAG, getString(response.isSuccess ? R.string.invite_friends_sent : R.string.network_error_body), Toast.LENGTH_LONG);
        }
    }
}
