/*
 * Edit row for the profile's first name. It copies profile.firstName into the row and writes the
 * field's value back unchanged. When the edit field is built, it takes a minimum length from
 * resources and takes input focus.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class FirstNameProfileItem extends ProfileItem {

    public FirstNameProfileItem(final Fragment frag, int headerTitle, int addInfoText, boolean hasSeparator,
                                String additionalInfo, ViewGroup mLayout, TextWatcher mTextWatcher,
                                DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
    }

    @Override
    public String getFromProfile(Profile profile) {
        return profile.firstName;
    }

    @Override
    public void setToProfile(Profile profile) {
        // Unlike the ID and group rows, the value is stored without trimming, so leading or
        // trailing spaces are kept.
        profile.firstName = getValue();
    }

    @Override
    public void logChange() {
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, Fragment frag, String additionalInfo) {
        super.setEditText(mLayout, mTextWatcher, frag, additionalInfo);
        // The minimum length comes from resources and is set after super.setEditText, so it
        // replaces whatever the base class set.
        minLength = frag.getResources().getInteger(R.integer.profileFirstNameMinLength);
        // Focus is requested here, so this field gets focus whenever the edit field is built.
        editText.requestFocus();
    }
}
