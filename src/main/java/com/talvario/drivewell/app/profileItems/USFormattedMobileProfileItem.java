/*
 * Handles the profile's mobile number. The edit field formats digits while the user types, and
 * getValue returns either a normalized US/Canadian number or the number with separators stripped.
 * Validation accepts only what SMSUtils treats as a valid US/Canadian number, and setToProfile
 * keeps an existing valid number from being replaced by invalid input. set shows the number in the
 * edit field, with the formatting watcher detached, or in the summary row, prettified and without
 * a leading country code 1.
 */
package com.talvario.drivewell.app.profileItems;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;

/**
 * Provide a phone number view that auto-formats the mobile number while typing, and
 * assumes all mobile numbers are in the US or Canada.
 */
public class USFormattedMobileProfileItem extends ProfileItem {

    public static final String TAG = "USFormattedMobile";

    /**
     * Set to true by setEditText. It decides whether set fills the edit field or the summary row.
     */
    public Boolean isEditTextScreen = false;
    /**
     * Kept so that set can read resources.
     */
    public Fragment frag;
    /**
     * The formatting watcher added in setEditText. It is a field so that set can remove this exact
     * instance and add it back.
     */
    public TextWatcher watcher;

    public USFormattedMobileProfileItem(Fragment frag, int headerResId, int hintResId, boolean editable, String addInfo, ViewGroup holder, TextWatcher textWatcher, DwApp activity) {
        super(frag, headerResId, hintResId, editable, addInfo, holder, textWatcher, activity);
        this.frag = frag;
    }

    @Override
    public void setToProfile(Profile profile) {

        String prev = profile.mobile;
        String val = getValue();
        // There are three cases. Valid input always replaces the stored number. Invalid input
        // replaces the stored number only when that number is not a valid US/Canadian number
        // either. Otherwise the valid stored number stays.
        if (SMSUtils.isValidUSCanadianNumber(val)) {
            CLog.v(TAG, "Updating user mobile number with valid US/Canadian number from input");
            profile.mobile = val;
        } else if (!SMSUtils.isValidUSCanadianNumber(prev)){
            CLog.v(TAG, "Updating non-US/Canadian mobile number with non-US/Canadian mobile number from input");
            profile.mobile = val;
        } else {
            CLog.v(TAG, "Ignoring invalid user input for mobile number to avoid overwriting existing valid number");
        }
    }

    @Override
    public String getFromProfile(Profile profile) {
        return profile.mobile;
    }

    @Override
    public String getValue() {
        String val = editText.getText().toString();
        if (SMSUtils.isValidUSCanadianNumber(val)) {
            return SMSUtils.formatInputToUSCanadianNumber(val);
        } else {
            return PhoneNumberUtils.stripSeparators(val); // digits only
        }
    }

    @Override
    public void logChange() {

    }

    @Override
    public boolean isValid() {
        // Checks the field live instead of returning the stored valid flag, so this needs the edit
        // field to exist.
        return validate(getValue());
    }

    // region Validations
    @Override
    public boolean validate(String updatedValue) {
        return validatePhoneNumber(updatedValue);
    }

    public boolean validatePhoneNumber(String val) {
        return SMSUtils.isValidUSCanadianNumber(val);
    }
    // endregion

    // region Save/Set/Push
    @Override
    public void set(Profile profile) {
        setChanged(false);
        String mobileString = profile.mobile;
        // Unlike the base set, originalValue here is the raw profile value, with no maxLength cut.
        setOriginalValue(mobileString);
        if (profile.mobile != null) {
            if (isEditTextScreen) {
                // The formatter is detached first so that it does not reformat the text being
                // loaded. It is added back afterwards for the user's typing.
                editText.removeTextChangedListener(watcher);
                Boolean editMobileWithCountryCode = frag.getResources().getBoolean(R.bool.editMobileWithCountryCode);
                if (editMobileWithCountryCode) {
                    editText.setText(profile.mobile); // show the whole thing
                } else {
                    showWithoutCountryCode(profile);
                }
                editText.addTextChangedListener(watcher);
            } else {
                // Drops a leading country code 1 the same way showWithoutCountryCode does.
                String shown = profile.mobile.length() > 10 && profile.mobile.startsWith("1") ? profile.mobile.substring(1) : profile.mobile;
                // An empty string is shown as it is, without prettifying.
                profileValue.setText(shown.isEmpty() ? shown : SMSUtils.prettifyUSCanadianNumber(shown));
            }
        }
    }

    private void showWithoutCountryCode(Profile profile) {
        // Example: "12223334444" has 11 characters and starts with 1, so "2223334444" is
        // prettified. A 10-digit number is shown as stored.
        if (profile.mobile.length() > 10 && profile.mobile.startsWith("1")) {
            String withoutCountryCode = profile.mobile.substring(1);
            String pretty = SMSUtils.prettifyUSCanadianNumber(withoutCountryCode);
            editText.setText(pretty);
        } else {
            editText.setText(profile.mobile);
        }
    }
    // endregion

    @Override
    public void setEditText(ViewGroup profileRow, TextWatcher textWatcher, final Fragment frag, String addInfo) {
        super.setEditText(profileRow, textWatcher, frag, addInfo);
        // Set after the super call so the flag is already on when a later set fills the field.
        isEditTextScreen = true;
        setInputType(frag.getResources().getInteger(R.integer.profileMobileInputType));
        watcher = new PhoneNumberFormattingTextWatcher();
        editText.addTextChangedListener(watcher);
    }
}
