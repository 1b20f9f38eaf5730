/*
 * Shows the account's terms and conditions in a WebView, with optional analytics tagging when the
 * screen was opened from Help. onCreate sets the layout and title resources. onActivityCreated
 * reads the launch flag from the arguments and then calls showTC, which resolves the account's
 * terms handle to marketing material and loads either its inline HTML or its URL. onResume and
 * onPause log entering and leaving the screen, plus a matching custom event with the Help label
 * when that flag is set.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

import app.text.TextHelper;

public class TermsAndConditionsViewFragment extends DwFragment {
    /**
     * Label attached to the extra custom screen event sent when the screen was opened from Help.
     */
    public final String ANALYTICS_SCREEN_LABEL_HELP = "from_help";
    public static String TAG = "TermsAndConditionsViewFragment";
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TERMS;
    /**
     * Only becomes true when the arguments carry "is_launched_from_help"; with no arguments it
     * stays false.
     */
    public boolean IS_LAUNCHED_FROM_HELP = false;

    public TermsAndConditionsViewFragment() {
    }

    public static TermsAndConditionsViewFragment newInstance() {
        TermsAndConditionsViewFragment fragment = new TermsAndConditionsViewFragment();
        CLog.v(TAG, "TermsAndConditionsViewFragment newInstance");
        return fragment;
    }

    /**
     * The account manager may return null here, and showTC replaces that with a default handle.
     */
    public String getTermsHandle() {
        final String TERMS_HANDLE = mModel.getAccountManager().getTermsHandle();
        return TERMS_HANDLE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        // Arguments are optional, and getBoolean returns false for a missing key.
        Bundle bundle = getArguments();
        if (bundle != null) {
            IS_LAUNCHED_FROM_HELP = bundle.getBoolean("is_launched_from_help");
        }
        // Runs after the flag is read and after the fragment view exists, since showTC looks up
        // the WebView inside mFragmentView.
        showTC();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions_view;
        mTitleResId = R.string.menu_terms_and_conditions;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leave events mirror the enter events in onResume, so each custom Help event gets a
        // matching close.
        analyticsLogger.logAnalytics(SCREEN, false);
        if (IS_LAUNCHED_FROM_HELP) {
            analyticsLogger.logCustomScreen(SCREEN, false, ANALYTICS_SCREEN_LABEL_HELP, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
        if (IS_LAUNCHED_FROM_HELP) {
            analyticsLogger.logCustomScreen(SCREEN, true, ANALYTICS_SCREEN_LABEL_HELP, null);
        }
    }

    public void showTC() {
        String termsHandle = getTermsHandle();
        if (termsHandle == null) {
            // Accounts without a handle fall back to the "TERMS_TRIAL" material.
            termsHandle = "TERMS_TRIAL";
        }

        WebView termsWebView = (WebView) mFragmentView.findViewById(R.id.termsWebView);
        MarketingMaterial m = mMarketing.resolve(termsHandle);
        TextHelper.logVerboseObject("m=", m, TAG);
        // Inline HTML wins over a URL. If the material cannot be resolved or has neither, the
        // WebView is left unchanged.
        if (m != null) {
            if (m.text != null) {
                // An empty base URL and a null history URL are used, and the HTML is decoded as
                // UTF-8.
                termsWebView.loadDataWithBaseURL("", m.text, "text/html; charset=UTF-8", "UTF-8", null);
            } else if (m.url != null) {
                termsWebView.loadUrl(m.url);
            }
        }
    }
}
