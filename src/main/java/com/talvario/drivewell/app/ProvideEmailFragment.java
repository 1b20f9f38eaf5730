/*
 * Collects an email address and keeps the submit button enabled only while the text passes
 * EmailUtils.isValidEmail. On submit it writes the address into the activity's shared profile and
 * pushes that profile to the server. The push callback either opens the tab screen or fills an
 * error box, which is inflated into mErrorLayout and hidden until needed, from error-code
 * resources. The keyboard's next and done actions act as a button press when the button is
 * enabled. Back handling follows a resource flag.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.EmailUtils;

/**
 * Fragment that asks the user for an email address and saves it to the profile.
 */

public class ProvideEmailFragment extends DwFragment {
    public final static String TAG = "ProvideEmailFragment";
    public static final String ARG_PROFILE = "profile";
    public RelativeLayout mErrorLayout;
    public EditText mEmailEditText;
    public TextView mErrorMessage;
    public TextView mErrorHeader;
    public StandardButtonHelper mButton;
    /**
     * Set in onCreate and logged as shown on resume and as hidden on pause.
     */
    public AppAnalyticsScreen SCREEN;

    public static ProvideEmailFragment newInstance() {
        ProvideEmailFragment frag = new ProvideEmailFragment();
        CLog.v(TAG, "ProvideEmailFragment newInstance");
        return frag;
    }


    /**
     * Called only from the push callback after a successful response.
     */
    public void handleSuccess() {
        mActivity.showFragment("TabFragment");
    }

    /**
     * Converts to String so any CharSequence, such as the text passed by the watcher, can be
     * checked.
     */
    public boolean isValidInput(CharSequence email){
        return EmailUtils.isValidEmail(email.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        mEmailEditText = (EditText) mFragmentView.findViewById(R.id.emailEditText);

        // Inflated with no parent and then added, so the error views live inside mErrorLayout,
        // which starts hidden.
        View errorSummaryView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        mErrorMessage = (TextView) (errorSummaryView.findViewById(R.id.errorSummaryTextView));
        mErrorHeader = (TextView) errorSummaryView.findViewById(R.id.summaryHeaderText);

        mErrorLayout.addView(errorSummaryView);
        mErrorLayout.setVisibility(View.GONE);

        // Tapping the error box dismisses it.
        View.OnClickListener gone = v -> mErrorLayout.setVisibility(View.GONE);
        mErrorLayout.setOnClickListener(gone);

        mButton = new StandardButtonHelper(mFragmentView,
                R.id.standardButtonLayout,
                R.id.standardButtonText,
                R.id.standardButtonLoading);
        // Starts disabled; text already in the field is not validated until the first edit.
        mButton.setEnabled(false);

        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides a shown error and rechecks the whole current text.
                mErrorLayout.setVisibility(View.GONE);
                mButton.setEnabled(isValidInput(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Order matters: updateProfile writes the email into mActivity.mProfile before pushProfile
        // sends that same object. Loading is shown before the request, and only the skipped and
        // post callbacks clear it.
        mButton.setOnClickListener(v -> {
            updateProfile();
            mButton.setLoading(true);
            pushProfile(mActivity.mProfile);
            hideSoftKeyboard();
        });

        // Next and done both submit only when the button is enabled, and they return true to
        // consume the action even when nothing happens; other actions return false so their
        // default handling still runs.
        mEmailEditText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    if (mButton.isEnabled()) {
                        mButton.performClick();
                    }
                    return true;
                default:
                    return false;
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        Context context = getContext();

        if(context != null) {
            return context.getResources().getBoolean(R.bool.lock_provide_email_screen);
        }else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_provide_email;
        mTitleResId = R.string.menu_auth_pin;
        SCREEN = AppAnalyticsScreenDw.PROVIDE_EMAIL_SCREEN;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden on both pause and resume so it never carries over between
        // screens.
        hideSoftKeyboard();
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSoftKeyboard();
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    public void pushProfile(final Profile profile) {
        // Outcomes: enqueued only logs and leaves the button loading; skipped clears loading and
        // shows a network error; deauthorized only logs; post clears loading and branches on
        // isSuccess.
        mModel.getAccountManager().pushProfile(profile, new QueuedNetworkCallback<Profile>() {

            @Override
            public void enqueued() {
                CLog.d(TAG, "Request to update email enqueued.");
            }

            @Override
            public void skipped() {
                mButton.setLoading(false);
                CLog.e(TAG, "Network request is rejected by Scheduler for updating profile");
                ErrorCodeToErrorMessage errorCodeToErrorMessage = new ErrorCodeToErrorMessage(TAG);
                // Skipped receives no response, so the activity's current profile is passed as the
                // error source.
                errorCodeToErrorMessage.showError(mActivity, mActivity.mProfile, mErrorLayout, mErrorHeader,
                        mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body,
                        R.array.appserver_error_title_strings);
            }

            @Override
            public void deauthorized(Profile deauthorizedProfile) {
                CLog.d(TAG, "User de authorized");
            }

            @Override
            public void post(Profile newProfile) {
                mButton.setLoading(false);
                if (newProfile.isSuccess) {
                    handleSuccess();
                } else {
                    ErrorCodeToErrorMessage errorCodeToErrorMessage = new ErrorCodeToErrorMessage(TAG);
                    errorCodeToErrorMessage.showError(mActivity, newProfile, mErrorLayout, mErrorHeader,
                            mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body,
                            R.array.appserver_error_title_strings);
                }
            }
        });
    }

    public void updateProfile() {
        // Overwrites the shared profile's email in place with the raw field text; nothing is
        // trimmed.
        mActivity.mProfile.email = mEmailEditText.getText().toString();
    }
}
