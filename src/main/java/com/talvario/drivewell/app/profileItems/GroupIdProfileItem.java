/*
 * Optional edit row for the profile's group id. Reading caps the stored id at maxLength, and
 * saving writes back the trimmed field text. A minimum length of zero lets the field stay empty.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class GroupIdProfileItem extends ProfileItem {

    public static final String TAG = "GroupIdProfileItem";

    public GroupIdProfileItem(final Fragment frag, int headerTitle, int addInfoText,
                              boolean hasSeparator, String additionalInfo,
                              ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator,additionalInfo, mLayout, mTextWatcher, activity);
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.groupId == null) {
            return null;
        }
        // Too-long ids are cut to maxLength, and the cut value is also written back into the
        // profile. With maxLength 10, a 14-character id keeps its first 10 characters in both the
        // row and the profile.
        if(profile.groupId.length() > this.maxLength){
            profile.groupId = profile.groupId.substring(0,this.maxLength);
        }
        return profile.groupId;
    }

    @Override
    public void setToProfile(Profile profile) {
        // Trimming means a field of only spaces saves as an empty string, not null.
        profile.groupId = getValue().trim();
    }

    @Override
    public void logChange() {
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, Fragment frag, String additionalInfo) {
        super.setEditText(mLayout, mTextWatcher, frag, additionalInfo);
        // Zero replaces the base minimum, so an empty group id is allowed.
        minLength = 0; // it is optional
        setInputType(frag.getResources().getInteger(R.integer.profileGroupIdInputType));
    }
}
