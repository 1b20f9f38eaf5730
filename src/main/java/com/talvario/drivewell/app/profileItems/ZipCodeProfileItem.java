/*
 * Maps the profile's ZIP code to a row whose edit field takes its length limit and input type from
 * resources. An empty field is saved as null, and validation accepts only five digits, optionally
 * followed by a dash and four more digits.
 */
package com.talvario.drivewell.app.profileItems;

import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Profile;

import java.util.regex.Pattern;

public class ZipCodeProfileItem extends ProfileItem {

    public ZipCodeProfileItem(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo, ViewGroup holder, TextWatcher textWatcher, DwApp activity) {
        super(frag, headerResId, hintResId, editable, addInfo, holder, textWatcher, activity);
    }

    @Override
    public void setToProfile(Profile profile) {
        // An empty field clears the zip instead of storing an empty string.
        if (getValue().isEmpty()) {
            profile.zip = null;
        } else {
            profile.zip = getValue();
        }
    }

    @Override
    public String getFromProfile(Profile profile) {
        // Returned as stored, without the maxLength cut that some other items apply.
        return profile.zip;
    }

    @Override
    public void setEditText(ViewGroup profileRow, TextWatcher textWatcher, final Fragment frag, String addInfo) {
        super.setEditText(profileRow, textWatcher, frag, addInfo);
        maxLength = frag.getResources().getInteger(R.integer.zipCodeMaxLength);
        setMaxLength(maxLength);
        setInputType(frag.getResources().getInteger(R.integer.profileZipCodeInputType));
    }

    @Override
    public void logChange() {
    }

    @Override
    public boolean validate(String updatedValue) {
        // Unlike the base validate, this one does not call setValid, so the valid flag changes
        // only through the caller, as in update's setValid(validate(...)).
        boolean isvalid = true;
        // Both empty and null fail, so a value is required whenever validate runs.
        if (TextUtils.isEmpty(updatedValue)) {
            isvalid = false;
        } else {
            // Examples: "12345" and "12345-6789" match, while "1234", "12345-678" and "12345 6789"
            // do not.
            String regex = "^\\d{5}(-\\d{4})?$";
            Pattern pat = Pattern.compile(regex);
            if (!pat.matcher(updatedValue).matches()) {
                isvalid = false;
            }
        }
        return isvalid;
    }
}
