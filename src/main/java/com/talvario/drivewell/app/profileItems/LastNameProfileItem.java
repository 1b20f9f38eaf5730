/*
 * Row for the profile's last name. It shows profile.lastName and writes the field's value back.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class LastNameProfileItem extends ProfileItem {
    public LastNameProfileItem(final Fragment frag, int headerTitle, int addInfoText, boolean hasSeparator,
                               String additionalInfo,
                               ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
    }

    @Override
    public String getFromProfile(Profile profile) {
        return profile.lastName;
    }

    @Override
    public void setToProfile(Profile profile) {
        // The value is saved untrimmed, so surrounding spaces are kept, unlike the trimmed saves
        // in the ID and group rows.
        profile.lastName = getValue();
    }

    @Override
    public void logChange() {
    }
}
