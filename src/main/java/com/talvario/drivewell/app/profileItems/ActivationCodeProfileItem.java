/*
 * Shows the profile's activation code in a row the user can see but cannot change. getFromProfile
 * supplies the value, while setToProfile and logChange leave the profile alone. setEditText turns
 * the base class's edit field into a read-only field that answers a tap with a toast.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class ActivationCodeProfileItem extends ProfileItem {

    public static final String TAG = "ActivationCodeProfileItem";

    public ActivationCodeProfileItem(final Fragment frag, int headerTitle, int addInfoText,
                                     boolean hasSeparator, String additionalInfo,
                                     ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator,additionalInfo, mLayout, mTextWatcher, activity);
    }

    @Override
    public String getFromProfile(Profile profile){
        // Both branches yield profile.activationCode, so a missing code reaches the row as null.
        return (profile.activationCode == null)
                ? null
                : profile.activationCode;
    }

    @Override
    public void logChange(){
        // do nothing
    }

    @Override
    public void setToProfile(Profile profile){
        // Nothing for user to set on the activation code.
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, final Fragment frag, String additionalInfo) {
        super.setEditText(mLayout, mTextWatcher, frag, additionalInfo);
        // Clearing the key listener and focus blocks typing. The click listener below still fires,
        // because setOnClickListener makes the view clickable.
        editText.setKeyListener(null);
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is the only feedback for a tap, so the user learns why the field
                // ignores input.
                mActivity.toast(TAG,
                        frag.getResources().getString(R.string.profile_cannot_edit),
                        Toast.LENGTH_SHORT);
            }
        });
    }
}
