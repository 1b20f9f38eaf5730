package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.R;

/**
 * Dialog offering the two ways to connect with friends: invite them, or enter a code they sent.
 */
public class InvitationsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] choices = {getString(R.string.invite_friends_title), getString(R.string.add_friend_title)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.invitations_title)
                .setItems(choices, (dialog, which) ->
                        ((DwApp) getActivity()).showFragment(which == 0 ? "InviteFriendsFragment" : "AddFriendFragment"))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
