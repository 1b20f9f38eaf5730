/*
 * Maps the profile's username to a row. Saving trims the field, reading cuts a stored name longer
 * than maxLength in the profile itself, and the edit screen takes its length bounds from app
 * resources.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class UsernameProfileItem extends ProfileItem {

    public UsernameProfileItem(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo, ViewGroup holder, TextWatcher textWatcher, DwApp activity) {
        super(frag, headerResId, hintResId, editable, addInfo, holder, textWatcher, activity);
    }

    @Override
    public void setToProfile(Profile profile) {
        // Spaces at either end are dropped on save, although validate checks the untrimmed length
        // against maxLength.
        profile.username = getValue().trim();
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.username == null) {
            return null;
        }
        if (profile.username.length() > maxLength) {
            profile.username = profile.username.substring(0, maxLength);
        }
        return profile.username;
    }

    @Override
    public void setEditText(ViewGroup profileRow, TextWatcher textWatcher, final Fragment frag, String addInfo) {
        super.setEditText(profileRow, textWatcher, frag, addInfo);
        // The resource bounds replace the defaults only once the edit field exists. setMaxLength
        // then swaps the base filter for the resource limit, so typing and validate use the same
        // cap.
        minLength = frag.getResources().getInteger(R.integer.usernameMinLength);
        maxLength = frag.getResources().getInteger(R.integer.usernameMaxLength);
        setMaxLength(maxLength);
    }

    @Override
    public void logChange() {
    }
}
