/*
 * Row for the profile's customer key. It reads profile.customerKey for display. setToProfile
 * writes nothing and logChange does nothing, so any text typed into the row never reaches the
 * profile.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class CustomerKeyProfileItem extends ProfileItem {
    public CustomerKeyProfileItem(Fragment frag, int headerTitle, int addInfoText, boolean hasSeparator,
                                  String additionalInfo, ViewGroup mLayout, TextWatcher mTextWatcher,
                                  DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
    }

    @Override
    public String getFromProfile(Profile profile) {
        // Returned as stored, with no length trimming, so a null key reaches the row as null.
        return profile.customerKey;
    }

    @Override
    public void setToProfile(Profile profile) {
        // Nothing for user to set on Customer key
    }

    @Override
    public void logChange() {
    }
}
