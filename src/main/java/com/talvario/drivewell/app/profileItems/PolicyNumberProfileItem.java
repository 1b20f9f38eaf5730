/*
 * Maps the profile's policy number to a row whose edit field takes its length limit and input type
 * from app resources. The trimmed field is written back only when the item was built as editable.
 * Reading cuts a stored number longer than maxLength in the profile itself, and an empty field
 * still passes validate because minLength is zero.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

public class PolicyNumberProfileItem extends ProfileItem {

    public static final String TAG = "PolicyNumberProfileItem";
    /**
     * Holds a boxed copy of the constructor's editable flag, and setToProfile reads this copy.
     */
    public Boolean isEditable;

    public PolicyNumberProfileItem(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo, ViewGroup holder, TextWatcher textWatcher, DwApp activity) {
        super(frag, headerResId, hintResId, editable, addInfo, holder, textWatcher, activity);
        this.isEditable = editable;
    }

    @Override
    public void setToProfile(Profile profile) {
        // A read-only row leaves profile.policyNumber as it was, so a value that is only shown is
        // not written back.
        if (isEditable) {
            profile.policyNumber = getValue().trim();
        }
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.policyNumber == null) {
            return null;
        }
        if (profile.policyNumber.length() > maxLength) {
            profile.policyNumber = profile.policyNumber.substring(0, maxLength);
        }
        return profile.policyNumber;
    }

    @Override
    public void setEditText(ViewGroup profileRow, TextWatcher textWatcher, final Fragment frag, String addInfo) {
        super.setEditText(profileRow, textWatcher, frag, addInfo);
        // This filter replaces the one the base setEditText built from maxLength, and the cap now
        // comes from the resource value.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(frag.getResources().getInteger(R.integer.policyNumberMaxLength))});
        minLength = 0;
        setInputType(frag.getResources().getInteger(R.integer.profilePolicyNumberInputType));
    }

    @Override
    public void logChange() {

    }
}
