/*
 * Edits one profile item, handed over in the fragment arguments, and saves it to the account
 * profile. onCreate reads the item, and onActivityCreated builds its edit field, the save button
 * and an error box. onResume registers the bus subscriber and loads the profile. Profile events
 * reach handleProfileChange: a cached profile fills the field once, and the next non-cached event
 * after a save click is treated as that save's result, showing success or a translated error. Each
 * keystroke re-validates through TextWatcher, and the typed value survives rotation through the
 * saved state.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.profileItems.ProfileItem;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.drivewell.widgets.input_phone_number.Country;
import com.talvario.drivewell.widgets.input_phone_number.InputPhoneNumberView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Profile;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class EditProfileFragment extends DwFragment implements TextWatcher {
    public static final String TAG = "EditProfileFragment";

    public static final String PROFILE_ITEMS_ARG_KEY = "PROFILE_ITEMS";
    public static final String EDIT_PROFILE_ITEM_SELECTED = "EDIT_PROFILE_ITEM_SELECTED";
    public static final String PHOTO_HANDLER_IMAGE_URL = "PHOTO_HANDLER_IMAGE_URL";

    // Constants
    public static final String ARG_PROFILE = "profile";
    public static final String ARG_IS_UPDATE = "isUpdate";

    public StandardButtonHelper mButton;
    public Profile mProfile;
    public LinearLayout mProfileRowsLayout;
    /**
     * Set when the save button is clicked and cleared once the matching result is handled; it
     * separates this fragment's own save results from other profile events.
     */
    public boolean mIsEdited = false;
    /**
     * The only field being edited; read from the arguments in onCreate and written into mProfile
     * on save.
     */
    public ProfileItem selectedProfileItem;
    public boolean mFormatSMS = false;
    public boolean mValidateAllFields = true;

    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage, mSuccessMessage, mErrorHeader;
    /**
     * Registered on the bus in onResume and unregistered in onPause, so profile events arrive only
     * while the fragment is resumed.
     */
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    public EditText editText;
    public EditProfileFragment mFragment;

    public boolean isEditCountryMode = false;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mErrorLayout == null) return; // the field is still being set up (configureUI)
        // Re-validate the selected profile item
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage.setText("");
        mSuccessMessage.setVisibility(View.GONE);
        // Any edit clears old error and success feedback, and saving is allowed only while the
        // item is valid.
        mButton.setEnabled(checkValid());
    }

    private boolean checkValid() {
        // update pulls the current input into the item before validation, so this check also
        // refreshes the item's value.
        this.selectedProfileItem.update();
        return this.selectedProfileItem.isValid();
    }

    public void configureUI() {
        mProfileRowsLayout = mFragmentView.findViewById(R.id.profileContainerLayout);
        // Clearing first keeps repeated configureUI calls from stacking duplicate rows.
        mProfileRowsLayout.removeAllViews();

        mFragment = this;

        mButton = (StandardButtonHelper) new StandardButtonHelper(
                mFragmentView, R.id.saveProfileLayout, R.id.saveProfileText, R.id.saveProfileProgress);

        // add the edit field for the selected profile item
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.item_divider, mProfileRowsLayout, true);
        // The edit field is added before the error views are looked up, so text set during this
        // call reaches onTextChanged while mErrorLayout is still null.
        this.selectedProfileItem.setEditText(mProfileRowsLayout, this, mFragment, null);

        // set up the button
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // Copy the selected item to the profile if it is valid
                    updateValidField();

                // The button stays in loading state until handleProfileChange receives the
                // non-cached result of this push.
                mButton.setLoading(true);

                // Sends the whole mProfile; the result comes back as a Profile event through
                // BaseSubscriber.
                mModel.getAccountManager().pushProfile(mProfile, null);

                mIsEdited = true;
                hideSoftKeyboard();// hide the keyboard while syncing
                CLog.d(TAG, "Pushed profile: " + mProfile);
            }
        });
        mButton.setVisibility(View.VISIBLE);

        // Initialize error layout
        mErrorLayout = mFragmentView.findViewById(R.id.errorSummaryLayout);
        // Inflated without a parent and then added, so the error box becomes a child of the
        // summary layout.
        View errorBox = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        mErrorLayout.addView(errorBox);
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        // Hidden until a save fails; a click on it dismisses it again.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = errorBox.findViewById(R.id.errorSummaryTextView);
        mSuccessMessage = mFragmentView.findViewById(R.id.successMessage);
        mErrorHeader = errorBox.findViewById(R.id.summaryHeaderText);
    }

    public void handleProfileChange(Profile profile) {
        CLog.v(TAG, "onProfileChanged " + profile);
        if (profile.isCached()) {
            // set the information only if it hasn't been set yet
            if (mProfile == null) {
                mProfile = profile;
                this.selectedProfileItem.set(mProfile);
                // Saving stays disabled until an edit passes validation in onTextChanged.
                mButton.setEnabled(false);
            }
        } else {
            mButton.setLoading(false);
            CLog.v(TAG, "onProfileChanged success=" + profile.isSuccess + " isEdited=" + mIsEdited);
            if (profile.isSuccess) {                // if there was an update and the update was correct, set them.
                if (mIsEdited) {
                    mIsEdited = false;
                    mProfile = profile;
                    this.selectedProfileItem.set(mProfile);
                    mSuccessMessage.setVisibility(View.VISIBLE);
                }
                // Any successful non-cached event disables the button, including ones not caused
                // by this fragment's save.
                mButton.setEnabled(false); // disable the button even if there was no change
            } else if (mIsEdited) {     // otherwise, display the error
                ErrorCodeToErrorMessage<EditProfileFragment> errorTranslator =
                        new ErrorCodeToErrorMessage<EditProfileFragment>(TAG);

                errorTranslator.showError(mActivity, profile, mErrorLayout, mErrorHeader,
                        mErrorMessage, R.array.appserver_error_code_strings,
                        R.string.network_error_body, R.array.appserver_error_title_strings);

                mIsEdited = false;
            }
        }
    }

    public boolean isProfileItemEnabled(int resId) {
        return getResources().getBoolean(resId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before onViewStateRestored, so the edit field exists when a saved value is restored
        // into the item.
        configureUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the country-picker result (request code 100, country in the "EXTRAS_COUNTRY" extra)
        // is handled.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            Country country = data.getParcelableExtra("EXTRAS_COUNTRY");
            if (country != null) {
                setSelectedCountry(country);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_edit_profile;
        mTitleResId = R.string.fragment_edit_profile_title;

        mFormatSMS = getResources().getBoolean(R.bool.use_US_SMS_formatting);
        final Bundle arguments = getArguments();

        // The item must be in the arguments under EDIT_PROFILE_ITEM_SELECTED; newInstance sets
        // none, so the caller has to attach them.
        this.selectedProfileItem = arguments.getParcelable(EDIT_PROFILE_ITEM_SELECTED);

        mValidateAllFields = getResources().getBoolean(R.bool.all_profile_fields_must_be_valid);
    }

    public static EditProfileFragment newInstance() {
        EditProfileFragment frag = new EditProfileFragment();
        return frag;
    }

    @Override
    public void onPause() {
        BusProvider.instance.unregister(mBaseSubscriber);
        // Clearing mProfile lets the load in the next onResume repopulate the field from the
        // cached profile.
        mProfile = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.instance.register(mBaseSubscriber);

        // The load's result arrives through the bus subscriber registered just before, so the
        // registration must come first.
        mModel.getAccountManager().loadProfile();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        ArrayList<String> aList = new ArrayList<>();
        // Only the single item's current value is saved, wrapped in a one-element list.
        aList.add(this.selectedProfileItem.getValue());
        savedInstanceState.putStringArrayList(PROFILE_ITEMS_ARG_KEY, aList);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftKeyboard();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> profileItemValues = savedInstanceState.getStringArrayList(PROFILE_ITEMS_ARG_KEY);
            // A missing or empty list yields null, so the item keeps whatever the cached profile
            // gives it.
            String profileItemValue = profileItemValues != null && !profileItemValues.isEmpty()
                    ? profileItemValues.get(0) : null;
            if (profileItemValue != null) {
                // set the value directly from restore (if rotating for example), otherwise it's null
                this.selectedProfileItem.setDirectValueFromRestore(profileItemValue);
            }
        }
    }

    /**
     * Sets the given country on the international phone number view, if it is shown.
     *
     * @param country The country to set as the selected country
     */
    public void setSelectedCountry(Country country) {
        Context context = getContext();
        if (context != null) {
            String inputPhoneTag = context.getResources().getString(R.string.international_phone_number_view_tag);
            // The phone number view is found by its tag; if the item shows no such view, the
            // country is ignored.
            View view = this.mFragmentView.findViewWithTag(inputPhoneTag);
            if (view != null) {
                InputPhoneNumberView phoneNumberView = (InputPhoneNumberView) view;
                phoneNumberView.setCountry(country);
            }
        }
    }

    private void updateValidField() {
        CLog.v(TAG, "Updating profile with only valid fields");
        // Invalid input is not copied, so the push in the click handler sends mProfile without
        // this item's change.
        if (this.selectedProfileItem.isValid()) {
            this.selectedProfileItem.logChangeIfNecessary();
            this.selectedProfileItem.setToProfile(mProfile);
        }
    }

    /**
     * Otto delivers every posted Profile to onProfileChanged, which passes it on to
     * handleProfileChange.
     */
    public class BaseSubscriber {
        @Subscribe
        public void onProfileChanged(Profile profile) {
            handleProfileChange(profile);
        }
    }
}
