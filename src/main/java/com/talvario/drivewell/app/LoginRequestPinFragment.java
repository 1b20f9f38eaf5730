/*
 * Collects an email address or a US/Canadian mobile number, asks the server to send a login PIN to
 * it, and on success opens LoginAuthPinFragment with that identifier. The type is resolved in
 * onCreate and picks the layout there, then the field setup in onActivityCreated: SMS gets phone
 * formatting, while EMAIL and any other type get plain validation. Each edit re-validates the text
 * to enable or disable the button. A tap stores the text in mRequestedIdentifier, sends the
 * request and shows loading. The inner Subscriber, on the bus only while resumed, clears loading
 * and then either moves on or shows the error box.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.util.EmailUtils;

import com.squareup.otto.Subscribe;

import app.text.TextHelper;

public class LoginRequestPinFragment extends DwFragment {
    /**
     * Holds a prefill string or an int type, depending on which newInstance ran; the setup methods
     * read it as a string, getLoginIdentifier as an int.
     */
    public static final String ARG_LOGIN_IDENTIFIER = "LoginIdentifier";

    public static final String TAG = "LoginRequestPinFragment";

    public final AppAnalyticsScreenDw SCREEN = AppAnalyticsScreenDw.REGISTRATION_PIN_SCREEN;

    public EditText mIdEditText;
    public StandardButtonHelper mButton;

    /**
     * Placeholder until onCreate replaces it with the resolved type.
     */
    public LoginIdentifier mLoginIdentifier = LoginIdentifier.EMAIL;

    public Subscriber mSubscriber;

    /**
     * The text captured at tap time; non-null means a request was sent and no response has been
     * handled since.
     */
    private String mRequestedIdentifier;

    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage;
    public TextView mErrorHeader;

    /**
     * No arguments: the field starts empty and the type comes from the resource alone.
     */
    public static LoginRequestPinFragment newInstance() {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();
        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return fragment;
    }

    /**
     * The string is placed in the field as a prefill when the setup methods run.
     */
    public static LoginRequestPinFragment newInstance(String id) {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();

        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_IDENTIFIER, id);
        fragment.setArguments(args);
        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return fragment;
    }

    /**
     * Stores an int under the same key, which getLoginIdentifier reads as the type when the
     * resource value is -1.
     */
    public static LoginRequestPinFragment newInstance(int idResId) {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LOGIN_IDENTIFIER, idResId);
        fragment.setArguments(args);
        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return fragment;
    }

    /**
     * A resource value other than -1 wins; -1 falls back to the int argument when arguments exist,
     * and identifierFrom maps it to the enum.
     */
    public LoginIdentifier getLoginIdentifier() {
        int identifier = getResources().getInteger(R.integer.loginIdentifierType);
        if (identifier == -1 && getArguments() != null) {
            identifier = getArguments().getInt(ARG_LOGIN_IDENTIFIER);
        }
        return LoginIdentifier.identifierFrom(identifier);
    }

    /**
     * Used for EMAIL and any unmatched type. A prefill is validated right away because this
     * watcher is attached only afterwards and so never sees the setText.
     */
    private void setupEditTextDefault() {
        if (null != getArguments() && getArguments().containsKey(ARG_LOGIN_IDENTIFIER)) {
            mIdEditText.setText(getArguments().getString(ARG_LOGIN_IDENTIFIER));
            boolean enable = shouldEnableContinueButton();
            mButton.setEnabled(enable);
        }
        mIdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit hides a shown error and re-validates the whole text, not just the
                // changed part.
                mErrorLayout.setVisibility(View.GONE);
                boolean enable = shouldEnableContinueButton();
                mButton.setEnabled(enable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupEditTextFormattedSMS() {
        // The prefill is set before the formatting watcher is attached, so it is not reformatted
        // until the next edit, and the button state must be computed here.
        if (null != getArguments() && getArguments().containsKey(ARG_LOGIN_IDENTIFIER)) {
            mIdEditText.setText(getArguments().getString(ARG_LOGIN_IDENTIFIER));
            mButton.setEnabled(shouldEnableContinueButton());
        }
        mIdEditText.addTextChangedListener(getTextWatcher());
    }

    public TextWatcher getTextWatcher() {
        // The button state is recomputed before the base PhoneNumberFormattingTextWatcher handles
        // the change; unlike the email watcher, this one leaves the error box as it is.
        return new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean enable = shouldEnableContinueButton();
                mButton.setEnabled(enable);
                super.onTextChanged(s, start, before, count);
            }
        };
    }

    public EditText getIdEditText() {
        return (EditText) mFragmentView.findViewById(R.id.loginEmailEditText);
    }

    public boolean shouldEnableContinueButton() {
        return isValidLoginIdentifier(getUserIdentifier());
    }

    /**
     * EMAIL is checked with EmailUtils and SMS with the US/Canadian number check; any other type
     * is never valid, so its button stays disabled.
     */
    public boolean isValidLoginIdentifier(String identifier) {
        switch (mLoginIdentifier) {
            case EMAIL:
                return EmailUtils.isValidEmail(identifier);
            case SMS:
                return isValidPhoneNumber(identifier);
            default:
                return false;
        }
    }

    public String getUserIdentifier() {
        return mIdEditText.getText().toString();
    }

    /**
     * Used both for the outgoing SMS request and for the identifier handed to the PIN screen.
     */
    public String formatPhoneNumber(String unformattedPhone) {
        return SMSUtils.formatInputToUSCanadianNumber(unformattedPhone);
    }

    public boolean isValidPhoneNumber(String identifier) {
        return SMSUtils.isValidUSCanadianNumber(identifier);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CLog.v(TAG, "onActivityCreated");

        mIdEditText = getIdEditText();

        // Icons here follow validity rather than length: the filled icon appears only once
        // isValidLoginIdentifier accepts the text.
        if (ConfigUtils.isConfigEnabled(mActivity, "", R.bool.enableIconsForEmptyFields)) {
            setupFieldListener(mIdEditText);
            setIconForEmptyField(mLoginIdentifier);
        }

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        // The setup below turns it on only for a valid prefill or valid typed text.
        mButton.setEnabled(false);

        // default sits with EMAIL, so an unmatched type gets the unformatted setup and, being
        // never valid, a button that stays disabled.
        switch (mLoginIdentifier) {
            default:
            case EMAIL:
                setupEditTextDefault();
                break;
            case SMS:
                setupEditTextFormattedSMS();
                break;
        }

        mIdEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int action, KeyEvent event) {
                if (action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_DONE) {
                    if (mButton.isEnabled()) {
                        mButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // instantiate input error box
        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        // The box is inflated without a parent and attached by hand; it starts hidden, and any tap
        // on it hides it.
        View errorSummaryView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        mErrorLayout.addView(errorSummaryView);
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView) errorSummaryView.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView) errorSummaryView.findViewById(R.id.summaryHeaderText);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw text is kept for the success path; SMS sends a formatted copy, while
                // email sends the text as typed.
                String userIdentifier = getUserIdentifier();
                mRequestedIdentifier = userIdentifier;

                switch (mLoginIdentifier) {
                    case EMAIL:
                        mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withEmail(userIdentifier), null);
                        break;
                    case SMS:
                        String formattedIdentifier = formatPhoneNumber(userIdentifier);
                        mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withMobile(formattedIdentifier), null);
                        break;
                }
                // Loading lasts until Subscriber gets a response or onResume clears it after a
                // pause.
                mButton.setLoading(true);
                hideSoftKeyboard();
                // scroll to top
                final ScrollView scrollView = (ScrollView) mFragmentView.findViewById(R.id.loginRequestPinScroll);
                scrollView.smoothScrollTo(0, 0);

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved before the view is built because it chooses mLayoutResId; a type other than
        // EMAIL or SMS leaves mLayoutResId unchanged here.
        mLoginIdentifier = getLoginIdentifier();

        switch (mLoginIdentifier) {
            case EMAIL:
                mLayoutResId = R.layout.fragment_login_request_pin;
                break;
            case SMS:
                mLayoutResId = R.layout.fragment_login_request_pin_mobile;
                break;
        }
        mTitleResId = R.string.menu_request_pin;
        mShowMenuManualRecord = false;
        mSubscriber = new Subscriber();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();

        BusProvider.bus.unregister(mSubscriber);
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSoftKeyboard();

        BusProvider.bus.register(mSubscriber);
        if (mRequestedIdentifier != null) {
            // A response posted while paused is not delivered, so allow the request to be sent again.
            mButton.setLoading(false);
        }
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    class Subscriber {
        public Subscriber() {}

        @Subscribe
        public void onRequestPinResponse(RequestPinResponse resp) {
            TextHelper.logVerboseObject("onRequestPinResponse ", resp, TAG);
            // Loading is cleared on success and failure alike, so the button can be used again.
            mButton.setLoading(false);
            // A screen rebuilt while the request was in flight has no stored identifier, so the
            // field text is used as before.
            String userIdentifier = mRequestedIdentifier != null ? mRequestedIdentifier : getUserIdentifier();
            // Cleared so a later onResume no longer treats a request as pending.
            mRequestedIdentifier = null;
            if (resp.isSuccess) {
                // This is the field text when the request was sent.
                handleSuccessRequestPinResponse(userIdentifier);
            } else {
                CLog.v(TAG, "ErrorReq " + resp);

                // On failure the error is turned into header and message text using the app-server
                // code and title arrays and network_error_body, then shown in the error box.
                new ErrorCodeToErrorMessage<RequestPinResponse>(TAG).showError(mActivity,
                        resp,
                        mErrorLayout,
                        mErrorHeader,
                        mErrorMessage,
                        R.array.appserver_error_code_strings,
                        R.string.network_error_body,
                        R.array.appserver_error_title_strings);
            }
        }
    }

    /**
     * For SMS, the captured text passes through the same formatPhoneNumber the request used, so
     * the PIN screen gets that form. Email passes through unchanged. The new fragment is shown
     * under LoginAuthPinFragment.TAG.
     */
    public void handleSuccessRequestPinResponse(String identifier) {
        String id = identifier;
        if(mLoginIdentifier == LoginIdentifier.SMS) {
            id = formatPhoneNumber(identifier);
        }
        mActivity.showFragment(LoginAuthPinFragment.TAG, LoginAuthPinFragment.newInstance(id));
    }

    public void setIcon(int resId) {
        mIdEditText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        mIdEditText.setCompoundDrawablePadding(mActivity.getResources().getDimensionPixelSize(R.dimen.margin_small));
    }

    /**
     * The argument is not consulted: mLoginIdentifier picks the email drawable for EMAIL and the
     * mobile drawable for every other type.
     */
    public void setIconForEmptyField(LoginIdentifier identifier) {
        setIcon(
                mLoginIdentifier == LoginIdentifier.EMAIL ? R.drawable.profile_email_empty : R.drawable.profile_mobile_empty
        );
    }

    public void setIconForFilledField(LoginIdentifier identifier) {
        setIcon(
                mLoginIdentifier == LoginIdentifier.EMAIL ? R.drawable.profile_email : R.drawable.profile_mobile
        );
    }

    /**
     * Validity picks the icon. For example, a partial email address shows the empty icon until
     * EmailUtils accepts the full address.
     */
    public void setupFieldListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isValidLoginIdentifier(s.toString())) {
                    setIconForEmptyField(mLoginIdentifier);
                }
                else {
                    setIconForFilledField(mLoginIdentifier);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
