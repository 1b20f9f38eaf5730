/*
 * Shows the profile's registration token in a row and never writes it back: setToProfile and
 * logChange do nothing, and getFromProfile returns the stored token without the maxLength cut that
 * other items apply.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class RegTokenProfileItem extends ProfileItem {

    public RegTokenProfileItem(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo,
                               ViewGroup holder, TextWatcher textWatcher, DwApp activity) {
        super(frag, headerResId, hintResId, editable, addInfo, holder, textWatcher, activity);
        // When the item is flagged as being on the edit screen, the field is made neither
        // focusable nor clickable, so the token can be seen but not typed into.
        if (isEditScreen) {
            editText.setFocusable(false);
            editText.setClickable(false);
        }
    }

    @Override
    public void setToProfile(Profile profile) {
       // do nothing
    }

    @Override
    public String getFromProfile(Profile profile) {
        return profile.regToken;
    }

    @Override
    public void logChange() {
        // do nothing
    }
}
