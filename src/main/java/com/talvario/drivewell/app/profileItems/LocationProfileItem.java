/*
 * Row for the user's city. It shows the stored city only after the user has entered a location,
 * and otherwise shows a prompt string. On the edit screen the field cannot be typed into, and
 * setToProfile never writes a location back.
 */
package com.talvario.drivewell.app.profileItems;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class LocationProfileItem extends ProfileItem {

    public Fragment frag;

    /**
     * Declared here, so references in this class use this field, which the constructor fills from
     * the activity argument.
     */
    public DwApp mActivity;

    public LocationProfileItem(final Fragment frag, int headerTitle, int addInfoText, boolean hasSeparator,
                               String additionalInfo,
                               ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
        this.frag = frag;
        mActivity = activity;

        if (isEditScreen) {
            editText.setKeyListener(null);
            editText.setFocusable(false);
        }
    }

    @Override
    public String getFromProfile(final Profile profile) {
        // The city is shown only when it is non-null and the USER_ENTERED_LOCATION preference,
        // read with a false default, is true. Otherwise the row gets the hint text.
        if (profile.city == null || !mActivity.getSharedPreferences().getBoolean("USER_ENTERED_LOCATION", false)) {
            if (editText != null) editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("profile", profile);
                    bundle.putBoolean("isUpdate", true);
                }
            });
            // The hint string is returned in place of a value, so the row shows a prompt rather
            // than a blank.
            return frag.getResources().getString(R.string.profile_set_location_hint);
        }
        return profile.city;
    }

    /**
     * Left empty, so saving never changes the profile's city.
     */
    @Override
    public void setToProfile(Profile profile){
    }

    @Override
    public void logChange(){
    }
}
