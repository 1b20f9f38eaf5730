/*
 * Edit row for the profile's mobile number. Reading caps the stored number at maxLength. Display
 * passes it through SMSUtils.prettifyUSCanadianNumber, and saving stores the trimmed field text.
 * setEditText switches the row into edit mode and applies minimum length, input type and a
 * maximum-length filter from resources.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.types.Profile;

public class MobileProfileItem extends ProfileItem {


    /**
     * Declared here, so this class's set reads this Boolean, which only setEditText turns on, and
     * not the inherited isEditScreen field.
     */
    public Boolean isEditScreen = false;

    public MobileProfileItem(Fragment frag, int headerTitle, int addInfoText, boolean hasSeparator,
                             String additionalInfo,
                             ViewGroup mLayout, TextWatcher mTextWatcher,DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator,additionalInfo, mLayout, mTextWatcher,activity);
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.mobile == null) {
            return null;
        }
        // Too-long numbers are cut to maxLength and the cut value is written back into the
        // profile. With maxLength 10, an 11-digit number keeps its first 10 digits.
        if(profile.mobile.length() > this.maxLength){
            profile.mobile = profile.mobile.substring(0,this.maxLength);
        }

        return profile.mobile;
    }

    @Override
    public void set(final Profile profile) {
        super.set(profile);
        // super.set runs first, and this line then replaces the shown value with the prettified
        // form of the number.
        profileValue.setText(SMSUtils.prettifyUSCanadianNumber(profile.mobile));
        if(isEditScreen) {
            editText.setText(SMSUtils.prettifyUSCanadianNumber(profile.mobile));
        }
    }

    @Override
    public void setToProfile(Profile profile) {
        // Saves the field text trimmed, so display formatting present in the field is stored as
        // typed.
        profile.mobile = getValue().trim();
    }

    @Override
    public void logChange() {
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, Fragment frag, String additionalInfo) {
        super.setEditText(mLayout, mTextWatcher, frag, additionalInfo);
        isEditScreen = true;
        minLength = frag.getResources().getInteger(R.integer.mobileMinLength);
        setInputType(frag.getResources().getInteger(R.integer.profileMobileInputType));
        // setFilters replaces any input filters already on the field with this single length limit
        // from mobileMaxLength. That limit is a different resource from the maxLength used when
        // reading.
        editText.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(frag.getResources().getInteger(R.integer.mobileMaxLength)) });
    }
}
