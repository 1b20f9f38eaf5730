/*
 * Edit row for the profile's namePrimary. Reading caps the stored value at maxLength, saving
 * stores the trimmed field text, and the edit field requires at least one character.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class NamePrimaryProfileItem extends ProfileItem {
    public NamePrimaryProfileItem(Fragment frag, int headerTitle, int addInfoText, boolean hasSeparator,
                                  String additionalInfo,
                                  ViewGroup mLayout, TextWatcher mTextWatcher,DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.namePrimary == null){
            return null;
        }
        // Too-long names are cut to maxLength and written back into the profile. With maxLength
        // 20, a 25-character name keeps its first 20 characters.
        if(profile.namePrimary.length() > this.maxLength){
            profile.namePrimary = profile.namePrimary.substring(0,this.maxLength);
        }

        return profile.namePrimary;
    }

    @Override
    public void setToProfile(Profile profile) {
        // Trimming means a field of only spaces saves as an empty string.
        profile.namePrimary = getValue().trim();
    }

    @Override
    public void logChange() {
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, Fragment frag, String additionalInfo) {
        super.setEditText(mLayout, mTextWatcher, frag, additionalInfo);
        // A minimum of 1 replaces the base value after super.setEditText, so an empty name falls
        // below the minimum.
        minLength = 1;
    }
}
