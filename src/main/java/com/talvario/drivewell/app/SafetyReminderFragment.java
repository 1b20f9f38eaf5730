/*
 * Shows a safety reminder whose HTML body and button label come from marketing materials, and
 * returns to the tab screen when the user continues. The launch source travels in the arguments
 * bundle and is copied in onCreate into a static flag shared by all instances. When the screen was
 * not opened from the More screen, the reminder's last-shown time is recorded through
 * SafetyReminderController, either on the continue press or in onStop if the fragment still
 * reports itself visible.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.SafetyReminderController;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.sdk.CLog;

public class SafetyReminderFragment extends DwFragment {

    public static final String TAG = "SafetyReminderFragment";
    public static final String ARG_IS_LAUNCHED_FROM_MORE_SCREEN = "is_launched_from_more_screen";
    public static final String SAFETY_REMINDERS_KEY = "SAFETY_REMINDERS";
    public static final String BUTTON_TEXT_KEY = "SAFETY_REMINDER_BUTTON_TEXT";

    /**
     * Static, so the value set by the most recently created instance applies to every instance.
     */
    public static boolean IS_LAUNCHED_FROM_MORE_SCREEN = false;
    public static final AppAnalyticsScreenDw SCREEN = AppAnalyticsScreenDw.SAFETY_REMINDER_SCREEN;

    public ProgressBar mLoading;

    /**
     * Creates a fragment without arguments, which onCreate treats as not launched from the More
     * screen.
     */
    public static SafetyReminderFragment newInstance() {
        final SafetyReminderFragment fragment = new SafetyReminderFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFragmentTitle(mActivity.getString(R.string.app_name));

        final MarketingMaterial safetyReminderMaterial = mMarketing.resolve(SAFETY_REMINDERS_KEY);
        final MarketingMaterial safetyReminderButtonTextMaterial = mMarketing.resolve(BUTTON_TEXT_KEY);

        mLoading = (ProgressBar) mFragmentView.findViewById(R.id.loading);

        final Button continueButton = (Button) mFragmentView.findViewById(R.id.safetyReminderContinueButton);
        // The layout's own label stays unless both the material and its text are present.
        if (safetyReminderButtonTextMaterial != null && safetyReminderButtonTextMaterial.text != null) {
            continueButton.setText(safetyReminderButtonTextMaterial.text);
        }

        continueButton.setOnClickListener(view -> {
            if (!IS_LAUNCHED_FROM_MORE_SCREEN) {
                SafetyReminderController.getInstance().setSafetyReminderLastShown(mActivity);
            }
            mActivity.showFragment("TabFragment");
        });

        final DwWebView web = (DwWebView) mFragmentView.findViewById(R.id.safetyReminderWebView);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String result) {
                super.onPageFinished(view, result);
                // The web view is made visible only once a page has finished loading.
                view.setVisibility(View.VISIBLE);
                mLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // On error only the spinner is hidden; the web view's visibility is left as it
                // was.
                mLoading.setVisibility(View.GONE);
                CLog.e(TAG, "Could not load the Safety Reminder url : " + error.getDescription());
            }
        });

        // Missing material or text loads an empty HTML page instead of failing.
        final String webContentString;
        if (safetyReminderMaterial != null && safetyReminderMaterial.text != null) {
            webContentString = safetyReminderMaterial.text;
        } else {
            webContentString = "";
        }
        // The HTML comes from a string with an empty base URL and UTF-8 encoding, and no history
        // URL is recorded.
        web.loadDataWithBaseURL("", webContentString, "text/html; charset=UTF-8", "UTF-8", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.safety_reminder_screen;
                // Runs before onActivityCreated, so the flag is already set by the time the
                // continue button can be pressed.
                if (getArguments() != null) {
                   IS_LAUNCHED_FROM_MORE_SCREEN = getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_MORE_SCREEN);
                } else {
                   IS_LAUNCHED_FROM_MORE_SCREEN = false;
                }
    }

    /**
     * The launch source is stored in the arguments bundle, which is kept when the fragment is
     * recreated, so onCreate can restore the static flag from it.
     */
    public static SafetyReminderFragment newInstance(final boolean isLaunchedFromMoreScreen) {
        final SafetyReminderFragment fragment = new SafetyReminderFragment();
        CLog.v(TAG, "SafetyReminderFragment newInstance");
        final Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LAUNCHED_FROM_MORE_SCREEN, isLaunchedFromMoreScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the Safety Reminder fragment is not being shown on the first launch of the app, then this function is not required
        if (mActivity != null && isVisible() && !IS_LAUNCHED_FROM_MORE_SCREEN) {
            // Covers leaving the first-launch reminder without pressing continue; the isVisible()
            // check limits it to a stop while the reminder was on screen.
            SafetyReminderController.getInstance().setSafetyReminderLastShown(mActivity);
        }
    }
}
