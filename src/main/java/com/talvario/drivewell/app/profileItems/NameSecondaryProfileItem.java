/*
 * Binds the profile's secondary name to a profile row: saving trims the field, reading cuts a
 * stored value longer than maxLength (50 by default), and the edit screen asks for at least one
 * non-blank character.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class NameSecondaryProfileItem extends ProfileItem {

    public NameSecondaryProfileItem(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo, ViewGroup holder, TextWatcher textWatcher, DwApp activity) {
        super(frag, headerResId, hintResId, editable, addInfo, holder, textWatcher, activity);
    }

    @Override
    public void setToProfile(Profile profile) {
        // Trimming happens on save, so spaces typed at either end of the field never reach the
        // profile.
        profile.nameSecondary = getValue().trim();
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.nameSecondary == null) {
            return null;
        }
        if (profile.nameSecondary.length() > maxLength) {
            // This cuts the profile's own field, not only the returned copy, so a 60-character
            // name becomes its first 50 characters in the Profile itself.
            profile.nameSecondary = profile.nameSecondary.substring(0, maxLength);
        }
        return profile.nameSecondary;
    }

    @Override
    public void setEditText(ViewGroup profileRow, TextWatcher textWatcher, final Fragment frag, String addInfo) {
        super.setEditText(profileRow, textWatcher, frag, addInfo);
        // This is set after the base call because the base setEditText leaves minLength alone.
        // Since validate trims before it compares with minLength, an all-space value fails.
        minLength = 1;
    }

    @Override
    public void logChange() {

    }
}
