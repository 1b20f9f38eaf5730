/*
 * Row for the profile's opaqueUserId. It displays the stored id and saves the field text back with
 * surrounding whitespace removed.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class IDProfileItem extends ProfileItem {
    public IDProfileItem(Fragment frag, int headerTitle, int addInfoText, boolean hasSeparator,
                         String additionalInfo,
                         ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
    }

    @Override
    public String getFromProfile(Profile profile) {
        // Both branches yield profile.opaqueUserId, so a missing id reaches the row as null.
        return (profile.opaqueUserId == null)
                ? null
                : profile.opaqueUserId;
    }

    @Override
    public void setToProfile(Profile profile) {
        // Surrounding whitespace is trimmed before storing, so an id of "  ab1 " is saved as
        // "ab1".
        profile.opaqueUserId = getValue().trim();
    }

    @Override
    public void logChange() {
    }
}
