/*
 * Phone-number row that uses InputPhoneNumberView with a country-code picker instead of a plain
 * text field. setEditText builds its own layout without the base class. It points editText at the
 * view's inner number field and registers this class as both the country-pick listener and a text
 * watcher. A flag set when the country picker opens makes the next set call skip refilling the
 * number. Saving and validation are delegated to the phone view.
 */
package com.talvario.drivewell.app.profileItems;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.widgets.input_phone_number.CountryPickerActivity;
import com.talvario.drivewell.widgets.input_phone_number.InputPhoneNumberView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;

public class InternationalPhoneNumberProfileItem extends ProfileItem implements InputPhoneNumberView.InputPhoneNumberListener, TextWatcher {

    public static final String TAG = "InternationalPhoneNumber";

    /**
     * Set when the country picker is launched and cleared by the next call to set, so the number
     * is left alone exactly once.
     */
    public boolean isEditCountryMode = false;

    public InputPhoneNumberView inputPhoneNumberView;
    public Fragment frag;

    public InternationalPhoneNumberProfileItem(final Fragment frag, final int headerTitle,
                                               final int addInfoText, boolean hasSeparator,
                                               String additionalInfo,
                                               ViewGroup mLayout, TextWatcher mTextWatcher, DwApp activity) {
        super(frag, headerTitle, addInfoText, hasSeparator, additionalInfo, mLayout, mTextWatcher, activity);
        this.frag = frag;
        // The constructor marks the row as profile-screen only; setEditText switches it to edit
        // mode.
        isEditScreen = false; // in profile screen we don't need to show edittext
    }

    @Override
    public String getFromProfile(Profile profile) {
        if (profile.mobile == null) {
            return null;
        }
        if (profile.mobile.length() > this.maxLength) {
            profile.mobile = profile.mobile.substring(0, this.maxLength);
        }

        return profile.mobile;
    }

    @Override
    public void setToProfile(Profile profile) {
        // Stores the number in the form the phone view returns without a plus sign. This requires
        // setEditText to have run, because inputPhoneNumberView is created there.
        profile.mobile = inputPhoneNumberView.getPhoneNumberWithoutPlus();
    }

    @Override
    public void logChange() {
    }

    @Override
    public boolean validate(String value) {
        // The passed text is ignored; validity comes solely from the phone view's own check.
        return inputPhoneNumberView.simpleValidate();
    }

    @Override
    public void setEditText(ViewGroup mLayout, TextWatcher mTextWatcher, Fragment frag, String additionalInfo) {
        // This method does not call super.setEditText. It inflates its own row layout and fills in
        // the header, info text, editText and divider that the base class would otherwise set up.
        this.frag = frag;
        isEditScreen = true; // in edit profile screen we need to show edittext.

        LayoutInflater inflater = frag.getActivity().getLayoutInflater();
        final View view = inflater.inflate(
                R.layout.fragment_profile_international_phone_number,
                mLayout,
                false
        );

        // The view is inflated with attachToRoot false and then added here, so the row sits in
        // mLayout before the divider inflated next.
        mLayout.addView(view);

        // add an item divider to the view (the item divider is used to separate the list items)
        itemDivider = inflater.inflate(
                R.layout.item_divider,
                mLayout,
                true);
        inputPhoneNumberView = view.findViewById(R.id.view_input_phone);
        // The country starts at the configured default ISO code, which shows only a dropdown for
        // the code, not the ISO text.
        inputPhoneNumberView.setCountry(frag.getResources().getString(R.string.default_country_iso));
        inputPhoneNumberView.showCountryIso(false);
        inputPhoneNumberView.showCountryCodeDropDown(true);
        inputPhoneNumberView.setListener(this);

        // editText is redirected to the phone view's inner field, so inherited code that reads
        // editText works on the number digits.
        editText = inputPhoneNumberView.getPhoneNumberEditText();
        editText.addTextChangedListener(mTextWatcher);
        // The caller's watcher is added first and this class's watcher second; both fire on every
        // change to the number.
        editText.addTextChangedListener(this);

        ViewGroup mProfileRow = view.findViewById(R.id.profile_row);

        TextView txtViewHeaderTitle = view.findViewById(R.id.profileRowHeader);
        txtViewHeaderTitle.setText(getHeaderResourceId());
        //bold
        txtViewHeaderTitle.setTypeface(txtViewHeaderTitle.getTypeface(), Typeface.BOLD);

        additionalInfoText = view.findViewById(R.id.profileAddInfo);
        if (additionalInfo != null) {
            additionalInfoText.setText(additionalInfo);
        } else {
            additionalInfoText.setVisibility(View.GONE);
        }
    }

    @Override
    public void selectCountryClicked() {
        isEditCountryMode = true;
        // Request code 100 goes to the fragment's startActivityForResult, so the fragment receives
        // the picked country in its activity result.
        frag.startActivityForResult(CountryPickerActivity.getIntent(frag.requireContext(),
                inputPhoneNumberView.getCountry()), 100);
    }

    @Override
    public void set(final Profile profile) {

        // A country change triggers a set call, and skipping it keeps the number the user already
        // typed.
        if (isEditCountryMode) {
            isEditCountryMode = false;
            return; // no change to phone number from country change
        }

        // A null mobile leaves whatever the row already shows.
        if (profile.mobile == null) {
            return;
        }
        // Errors from parsing or showing the number are logged and swallowed, so a malformed
        // stored number leaves the row unchanged.
        try {
            if (isEditScreen) {
                inputPhoneNumberView.setPhoneNumber(profile.mobile);
            } else {
                profileValue.setText(profile.mobile);
            }
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The hint is hidden while the field holds text and restored from R.string.mobile_hint
        // once it is emptied.
        if (!TextUtils.isEmpty(s))
            editText.setHint("");
        else
            editText.setHint(frag.getResources().getString(R.string.mobile_hint));
    }
}
