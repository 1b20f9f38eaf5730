/*
 * Lets the user type a four-character PIN sent to an email address or mobile number and submits it
 * to log in. The identifier arrives as a string argument from newInstance. The identifier type is
 * resolved once in onCreate from an integer resource or the arguments. onActivityCreated wires the
 * views: the button is enabled only at exactly four characters and, once tapped, shows loading
 * until the bus delivers an AuthPinResponse to the inner Subscriber, which is registered only
 * between onResume and onPause. Success stores the login time and calls handleSuccessPinCode;
 * failure fills the error box.
 */
package com.talvario.drivewell.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;

import com.squareup.otto.Subscribe;

import org.joda.time.DateTime;

import app.text.TextHelper;

public class LoginAuthPinFragment extends DwFragment {
    /**
     * Argument keys read back by getLoginIdentifier and the button handler; newInstance fills only
     * ARG_LOGIN_IDENTIFIER.
     */
    public static final String ARG_LOGIN_IDENTIFIER = "LoginIdentifier";
    public static final String ARG_LOGIN_TYPE = "LoginType";

    public static final String TAG = "LoginAuthPinFragment";

    /**
     * Logged with true on resume and false on pause, bracketing the time the screen is visible.
     */
    public final AppAnalyticsScreenDw SCREEN = AppAnalyticsScreenDw.REGISTRATION_PIN_SCREEN;

    public EditText mPinEditText;
    public StandardButtonHelper mButton;
    public LoginIdentifier mLoginIdentifier;
    /**
     * Created once in onCreate and kept, so the very instance registered on the bus in onResume is
     * the one unregistered in onPause.
     */
    public Subscriber mSubscriber;

    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage;
    public TextView mErrorHeader;

    /**
     * Stores the email or phone string, which the button handler later sends unchanged next to the
     * PIN.
     */
    public static LoginAuthPinFragment newInstance(String id) {
        LoginAuthPinFragment fragment = new LoginAuthPinFragment();

        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_IDENTIFIER, id);
        fragment.setArguments(args);
        CLog.v(TAG, "LoginAuthPinFragment newInstance");
        return fragment;
    }

    /**
     * A resource value other than -1 fixes the type for the whole build; -1 defers to the int
     * under ARG_LOGIN_TYPE when arguments exist, and identifierFrom maps the resulting int to the
     * enum.
     */
    public LoginIdentifier getLoginIdentifier() {
        int identifier = getResources().getInteger(R.integer.loginIdentifierType);
        if (identifier == -1 && getArguments() != null) {
            identifier = getArguments().getInt(ARG_LOGIN_TYPE);
        }
        return LoginIdentifier.identifierFrom(identifier);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CLog.v(TAG, "onActivityCreated");

        // instantiate input error box
        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        // The summary box is inflated without a parent and attached by hand; it starts hidden, and
        // any tap on it hides it again.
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

        mPinEditText = (EditText) mFragmentView.findViewById(R.id.loginPinEditText);
        // With the flag on, the field shows the empty-state icon at once and a second watcher
        // swaps icons as the length reaches or leaves 4.
        if (ConfigUtils.isConfigEnabled(mActivity, "", R.bool.enableIconsForEmptyFields)) {
            setupFieldListener(mPinEditText);
            setIconForEmptyField();
        }

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        // Kept disabled until the watcher below sees exactly four characters, so an empty field
        // cannot be submitted.
        mButton.setEnabled(false);

        mPinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any edit hides a shown error. A length of 3 or 5 disables the button; only a
                // length of exactly 4 enables it.
                mErrorLayout.setVisibility(View.GONE);
                if (charSequence.length() != 4) {
                    mButton.setEnabled(false);
                } else {
                    mButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = mPinEditText.getText().toString();
                String identifier = getArguments().getString(ARG_LOGIN_IDENTIFIER);

                // EMAIL attaches the identifier as an email and SMS as a mobile number; the
                // callback is null because the result comes back on the bus to Subscriber.
                switch (mLoginIdentifier) {
                    case EMAIL:
                        mActivity.getModel().getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(identifier), null);
                        break;
                    case SMS:
                        mActivity.getModel().getAccountManager().authenticatePin(new AuthPinRequest(pin).withMobile(identifier), null);
                        break;
                }
                // Loading stays on until Subscriber handles the response; only the failure path
                // turns it off here.
                mButton.setLoading(true);
            }
        });

        mPinEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int action, KeyEvent event) {
                // Next and Done on the keyboard act as a tap only when the button is enabled, and
                // are consumed either way; other actions return false so the default handling
                // runs.
                if (action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_DONE) {
                    if (mButton.isEnabled()) {
                        mButton.performClick();
                    }

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_login_auth_pin;
        mTitleResId = R.string.menu_auth_pin;
        mShowMenuManualRecord = false;
        // Resolved here, before any view exists, because the button handler switches on it.
        mLoginIdentifier = getLoginIdentifier();

        mSubscriber = new Subscriber();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();

        // While unregistered, a response posted to the bus is not delivered to Subscriber.
        BusProvider.bus.unregister(mSubscriber);
        analyticsLogger.logAnalytics(SCREEN,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSoftKeyboard();

        BusProvider.bus.register(mSubscriber);
        analyticsLogger.logAnalytics(SCREEN,true);
    }

    class Subscriber {
        public Subscriber() {}

        @Subscribe
        public void onAuthPinResponse(AuthPinResponse resp) {
            TextHelper.logVerboseObject("onAuthPinResponse ", resp, TAG);
            if (resp.isSuccess) {
                SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
                // Records the current time in Joda DateTime's string form; apply writes it without
                // blocking the UI thread.
                editor.putString("USER_LOGGED_IN_DATE",
                        String.valueOf(new DateTime()));
                editor.apply();
                handleSuccessPinCode();
            } else {
                mButton.setLoading(false);
                // On failure the error is turned into header and message text using the app-server
                // code and title arrays and network_error_body, then shown in the error box.
                new ErrorCodeToErrorMessage<AuthPinResponse>(TAG).showError(mActivity,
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
     * Called after a successful PIN check, once the login date has been saved; its body here is
     * empty.
     */
    public void handleSuccessPinCode() {

    }

    /**
     * Places the drawable at the left of the field (0 means no drawable on the other sides) and
     * pads it by margin_small.
     */
    public void setIcon(int resId) {
        mPinEditText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        mPinEditText.setCompoundDrawablePadding(mActivity.getResources().getDimensionPixelSize(R.dimen.margin_small));
    }

    public void setIconForEmptyField() {
        setIcon(R.drawable.profile_idnumber_empty);
    }

    public void setIconForFilledField() {
        setIcon(R.drawable.profile_idnumber);
    }

    /**
     * A length of exactly 4 shows the filled icon; any other length, including 0, shows the empty
     * icon.
     */
    public void setupFieldListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 4) {
                    setIconForEmptyField();
                }
                else {
                    setIconForFilledField();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
