package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

/**
 * Registration, step 1: the email is preregistered, then the flow goes on to the next page (the
 * terms by default) with the profile, or registers at once when there is no next page ("none").
 */
public class RegistrationFragment extends DwFragment {
    public static final String TAG = "RegistrationFragment";

    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage;
    public TextView mErrorHeader;
    public EditText mEmailEditText;
    public StandardButtonHelper mButton;
    public RegistrationHelper registrationHelper;

    /** The profile being registered and the page that follows preregistration. */
    public static class RegistrationHelper {
        public Profile p = new Profile();
        public String nextPageName;

        public RegistrationHelper(String nextPageName) {
            this.nextPageName = nextPageName;
        }

        public String getNextPageName() {
            return nextPageName;
        }
    }

    public static DwFragment newInstance() {
        CLog.v(TAG, "RegistrationFragment newInstance");
        return new RegistrationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.registration;
        mTitleResId = R.string.menu_register;
        String nextPage = getArguments() != null ? getArguments().getString("nextPageName") : null;
        registrationHelper = new RegistrationHelper(nextPage != null ? nextPage : getString(R.string.registration_next_page));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mErrorLayout = mFragmentView.findViewById(R.id.errorSummaryLayout);
        mEmailEditText = mFragmentView.findViewById(R.id.emailEditText);
        View errorSummaryView = getLayoutInflater().inflate(R.layout.error_summary_box, null);
        mErrorMessage = errorSummaryView.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = errorSummaryView.findViewById(R.id.summaryHeaderText);
        mErrorLayout.addView(errorSummaryView);
        mErrorLayout.setVisibility(View.GONE);
        mErrorLayout.setOnClickListener(v -> mErrorLayout.setVisibility(View.GONE));

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout,
                R.id.standardButtonText, R.id.standardButtonLoading);
        mButton.setEnabled(false);
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mErrorLayout.setVisibility(View.GONE);
                mButton.setEnabled(EmailUtils.isValidEmail(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mButton.setOnClickListener(v -> preregister());
    }

    public void preregister() {
        hideSoftKeyboard();
        mButton.setLoading(true);
        registrationHelper.p.email = mEmailEditText.getText().toString().trim();
        mModel.getAccountManager().preregister(registrationHelper.p, this::onPreregisterResponse);
    }

    public void onPreregisterResponse(PreregisterResponse response) {
        mButton.setLoading(false);
        if (response.isSuccess) {
            jumpToNextPage();
        } else {
            new ErrorCodeToErrorMessage<>(TAG).showError(mActivity, response, mErrorLayout, mErrorHeader, mErrorMessage,
                    R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }
    }

    /** Registers at once without a next page, otherwise shows it with the profile. */
    public void jumpToNextPage() {
        String nextPage = registrationHelper.getNextPageName();
        if ("none".equals(nextPage)) {
            mModel.getAccountManager().register(registrationHelper.p, null);
        } else {
            Bundle args = new Bundle();
            args.putParcelable(RegisterTermsFragment.ARG_PROFILE, registrationHelper.p);
            mActivity.showFragment(nextPage, args);
        }
    }
}
