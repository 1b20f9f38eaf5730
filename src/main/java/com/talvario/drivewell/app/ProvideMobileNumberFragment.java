package com.talvario.drivewell.app;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.CLog;

/**
 * Reuses the email screen's flow and its mEmailEditText field for a phone number; only the input
 * type, validation, saved profile field, layout and analytics screen differ.
 */
public class ProvideMobileNumberFragment extends ProvideEmailFragment {
    public static final String TAG = "ProvideMobileNumberFragment";
    
    public static ProvideMobileNumberFragment newInstance() {
        final ProvideMobileNumberFragment fragment = new ProvideMobileNumberFragment();
        CLog.v(TAG, "ProvideMobileNumberFragment newInstance");
        return fragment;
    }

    public void setupInputField() {
        // Use a phone number input type for the input field.
        mEmailEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        // Format the phone number automatically while it is typed.
        mEmailEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    @Override
    public boolean isValidInput(final CharSequence inputCharSequence) {
        // Use the SMSUtils for the validation purposes.
        final String inputNumber = inputCharSequence.toString();
        return SMSUtils.isValidUSCanadianNumber(inputNumber);
    }

    @Override
    public void updateProfile() {
        // Format the phone number before saving.
        final String inputNumber = mEmailEditText.getText().toString().trim();
        // The profile stores the reformatted number, not the raw text with the formatter's
        // punctuation.
        final String formattedNumber = SMSUtils.formatInputToUSCanadianNumber(inputNumber);
        mActivity.mProfile.mobile = formattedNumber;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup typical input fields.
        setupInputField();

        // Setup an additional skip button.
        TextView skipButton = mFragmentView.findViewById(R.id.skipButton);
        // Skipping leaves the mobile number unset but follows the same success path as a valid
        // entry.
        skipButton.setOnClickListener((view) -> {
            // Simulate a successful result.
            handleSuccess();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate so these replace the email screen's values.
        mLayoutResId = R.layout.fragment_provide_mobile;
        SCREEN = AppAnalyticsScreenDw.PROVIDE_MOBILE_NUMBER_SCREEN;
    }
}
