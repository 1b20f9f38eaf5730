/*
 * Shows the terms-and-conditions step of registration and starts registration once the user
 * agrees. loadTerms sends a preregister request, picks a marketing material from the response, and
 * puts its HTML or URL into the WebView. The mTermsWebView field guards against loading twice;
 * loadTerms runs from onActivityCreated, onResume and the marketing-materials event. The continue
 * button stays disabled until the agree checkbox is checked, and pressing it calls register with
 * the profile from the fragment arguments. Registration results arrive through the Otto-subscribed
 * onRegisterResponse, which either saves a location flag or shows an error dialog.
 */
package com.talvario.drivewell.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import app.text.TextHelper;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.MarketingMaterials;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;

import com.squareup.otto.Subscribe;

public class RegisterTermsFragment extends DwFragment {
    public static final String TAG = "RegisterTermsFragment";
     public static final String ANALYTICS_SCREEN_LABEL_ONBOARDING = "onboarding";

     public static final String ARG_PROFILE = "profile";

    // store a reference to the WebView so the terms are only loaded once
    public WebView mTermsWebView;

    /**
     * Every analytics call in this class passes this screen value, including the enter and exit
     * logs in onResume and onPause.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TERMS;

    public static RegisterTermsFragment newInstance() {
        final RegisterTermsFragment ret = new RegisterTermsFragment();
        CLog.v(TAG, "RegisterTermsFragment newInstance");
        return ret;
    }

    /**
     * Method is triggered when the user presses continue.
     */
    public void continueButtonClicked() {
        analyticsLogger.logEvent(SCREEN, AppAnalyticsScreenDw.TERMS_ACCEPTED);
        // register with the profile passed in the arguments

        Profile defaultProfile;

        // With no arguments, an empty Profile is registered; with arguments, whatever is stored
        // under ARG_PROFILE is passed as is.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            defaultProfile = arguments.getParcelable(ARG_PROFILE);
        } else {
            defaultProfile = new Profile();
        }

        // No callback is given here, so the outcome is not seen in this method.
        mModel.getAccountManager().register(defaultProfile, null);
    }

    public void loadTerms() {
        // mTermsWebView is only assigned when the preregister response arrives and the terms resolve. Calls from
        // onActivityCreated, onResume and the marketing event before then each send another
        // preregister request.
        if (mTermsWebView != null) {
            // terms already loaded, so don't load again
            return;
        }

        final Bundle arguments = getArguments();
        // Only email and regToken are copied into a new Profile for preregister; other argument
        // fields are not sent.
        final Profile defaultProfile = arguments != null ? arguments.getParcelable(ARG_PROFILE) : null;
        final Profile profile = new Profile();
        if (defaultProfile != null) {
            profile.email = defaultProfile.email;
            profile.regToken = defaultProfile.regToken;
        }

        getModel().getAccountManager().preregister(profile, new NetworkCallback<PreregisterResponse<Profile>>() {
            @Override
            public void post(PreregisterResponse<Profile> result) {
                // The view is looked up on every response but kept in the field only once terms
                // resolve, so a failed resolve lets the next loadTerms call try again.
                final WebView termsWebView = mFragmentView.findViewById(R.id.termsWebView);
                final MarketingMaterial terms;

                // The key comes from the response suffix: a successful response with suffix "GOLD"
                // resolves "TERMS_GOLD", while a failed response or a null suffix falls back to
                // "TERMS_TRIAL".
                if (result.isSuccess && result.handleSuffix != null) {
                    final String materialKey = TextHelper.newBuilderFrom("TERMS_").append(result.handleSuffix).toString();
                    terms = mMarketing.resolve(materialKey);
                } else {
                    // just use the default
                    final String materialKey = "TERMS_" + "TRIAL";
                    terms = mMarketing.resolve(materialKey);
                }

                // If the material does not resolve, mTermsWebView stays null and the next
                // loadTerms call sends another preregister request.
                if (terms != null) {
                    mTermsWebView = termsWebView;
                    final String htmlText = terms.text;
                    // Inline text takes precedence over the URL; the field is already set at this
                    // point, so a material with neither still stops later loads.
                    if (htmlText != null) {
                        mTermsWebView.loadDataWithBaseURL("", htmlText, "text/html; charset=UTF-8", "UTF-8", null);
                    } else {
                        final String termsUrl = terms.url;
                        if (termsUrl != null) {
                            mTermsWebView.loadUrl(termsUrl);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //load page content if it is not already loaded
        loadTerms();

        final Button continueButton = mFragmentView.findViewById(R.id.termsContinueButton);
        // The checkbox is looked up in the activity's views, while the button comes from this
        // fragment's view.
        final CheckBox agreeCheckBox = mActivity.findViewById(R.id.agreeOnTermsCheckBox);

        // Each time the activity is created, the checkbox is cleared and the button disabled, so
        // the user must agree again before continuing.
        continueButton.setEnabled(false);
        agreeCheckBox.setChecked(false);

        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button's enabled state follows the checkbox on every click.
                if (agreeCheckBox.isChecked()) {
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setEnabled(false);
                }
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continueButtonClicked();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the default handling.
        analyticsLogger.logEvent(SCREEN, AppAnalyticsScreenDw.TERMS_BACK_PRESSED);
        // use default behavior (pop fragment off the stack)
        return false;
    }

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         mLayoutResId = R.layout.fragment_terms_and_conditions;
         mTitleResId = R.string.menu_register_trial;
     }

     @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG,"onCreateOptionsMenu");
        menu.clear();
        // The menu is cleared first, so the login entry is the only item, and only when an
        // activity exists and the resource flag is true.
        final boolean showTermsPageLoginMenu = mActivity!=null && mActivity.getResources().getBoolean(R.bool.showTermsPageLoginMenu);
        if (showTermsPageLoginMenu){
            // inflate menu
            inflater.inflate(R.menu.menu_login, menu);
        }
    }

     @Subscribe
     public void onMarketingMaterialsResponse(MarketingMaterials evt) {
         // Terms resolve through mMarketing, so newly loaded or cached materials trigger another
         // load attempt; the null-field guard makes this a no-op once terms are shown.
         if (evt.isSuccess || evt.isCached()) {
             loadTerms();
         }
     }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_login) {
            // Opens the login screen; the method returns false for every item.
            mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance());
        }

        item.getItemId();
        return false;
    }

     @Override
     public void onPause() {
         super.onPause();
         // Closes the onboarding screen log started with true in onResume.
         analyticsLogger.logCustomScreen(SCREEN, false, ANALYTICS_SCREEN_LABEL_ONBOARDING, null);
     }

     // on failure the error code is shown in a dialog box
     @Subscribe
     public void onRegisterResponse(RegisterResponse<Profile> evt) {
         TextHelper.logVerboseObject("onRegisterResponse ", evt, TAG);
         if (evt.isSuccess) {
            // A returned zip means the user has a location, recorded as a boolean preference;
            // apply writes it asynchronously.
            if (evt.profile.zip != null) {
                SharedPreferences.Editor sp = mActivity.getSharedPreferences().edit();
                sp.putBoolean("USER_ENTERED_LOCATION", true);
                sp.apply();
            }
            CLog.d(TAG, TextHelper.newBuilderFrom("Registration from RegisterTermsFragment success: ").append(evt.rawBody).toString());
         } else {
            // On failure the error code is mapped through the app server error string array, and
            // the dialog falls back to the network error text.
            ErrorCodeToErrorMessage<RegisterResponse<Profile>> err = new ErrorCodeToErrorMessage<>(TAG);
            err.showErrorInDialog(mActivity, evt, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logCustomScreen(SCREEN, true, ANALYTICS_SCREEN_LABEL_ONBOARDING, null);
        // Each resume also retries loadTerms, which returns at once if the terms are already
        // shown.
        hideSoftKeyboard();
        loadTerms();
    }


}
