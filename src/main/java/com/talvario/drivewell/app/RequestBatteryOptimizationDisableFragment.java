/*
 * Shows the battery-optimization screen, either as a registration step or as a later lockout, and
 * sends the user to the system prompt that exempts the app from battery optimization.
 * onActivityCreated reads the registration flag and OS version, formats variant-specific text with
 * the allow phrase highlighted, and wires the OK button. Pressing OK sets popupShown, so the next
 * onResume, normally after the system prompt, moves on to TabFragment. Open and close analytics go
 * through logScreenAnalytics, which suppresses repeats, and outside registration a shared
 * preference records that the lockout need not be shown again.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.PermissionVariantUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;

public class RequestBatteryOptimizationDisableFragment extends DwFragment{
    public static final String TAG = "RequestBatteryOptimizationDisableFragment";

    /**
     * Set once OK is pressed; onResume then leaves for TabFragment instead of logging the screen
     * open again.
     */
    public boolean popupShown = false;
    /**
     * Last state sent by logScreenAnalytics, so open and close events alternate and are never sent
     * twice in a row.
     */
    private boolean mScreenOpenLogged = false;
    public boolean mIsScreenDismissible = false;
    public boolean isAndroid10;
    public TextView mTitle;
    public TextView mContent;
    public boolean mIsRegistration;
    public String mAllowText;

    /**
     * This screen's number in the onboarding step label.
     */
    public final int SCREEN_POSITION = 3;

    public RequestBatteryOptimizationDisableFragment() {
    }

    public static RequestBatteryOptimizationDisableFragment newInstance() {
        RequestBatteryOptimizationDisableFragment instance = new RequestBatteryOptimizationDisableFragment();
        CLog.v(TAG, "RequestBatteryOptimizationDisableFragment newInstance");
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.mLayoutResId = R.layout.battery_optimization_fragment;
        super.mTitleResId = R.string.menu_gps_permission;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration here needs the IS_REGISTRATION key to be present and set to true.
        mIsRegistration = getArguments() != null && getArguments().containsKey("IS_REGISTRATION") && getArguments().getBoolean("IS_REGISTRATION");
        // Matches API 29 only; later versions take the Utils.useAndroid11 branch below.
        isAndroid10 = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
        logScreenAnalytics(true);
        mTitle = mFragmentView.findViewById(R.id.battery_optimization_title);
        mContent = mFragmentView.findViewById(R.id.battery_optimization_content);
        // Must be read before configureDetailText, which formats this phrase into the text and
        // then searches for it.
        mAllowText = getResources().getString(R.string.activity_permission_description_allow);
        mTitle.setTypeface(null, Typeface.BOLD);
        configureDetailText();
        // Remote config decides whether the lockout can be left, with the boolean resource as
        // fallback. A dismissible lockout outside registration clears the lockout preference at
        // once and turns the spacer into a way back to TabFragment.
        mIsScreenDismissible = ConfigUtils.isConfigEnabled(mActivity, getString(R.string.mobile_config_key_samsung_battery_lockout_dismissible),
                R.bool.defaultBatteryOptimizationLockoutDismissible);
        if (!mIsRegistration && mIsScreenDismissible) {
            LinearLayout actionBarSpacer = (LinearLayout) mFragmentView.findViewById(R.id.action_bar_spacing);
            updateSharedPref();
            actionBarSpacer.setVisibility(View.VISIBLE);
            actionBarSpacer.setOnClickListener(v -> mActivity.showFragment(TabFragment.class.getSimpleName()));
        }

        if (isAndroid10) {
            configureAndroid10UI();
        } else if (Utils.useAndroid11()) {
            configureAndroid11UI();
        }
        // OK clears the lockout preference (outside registration) before opening the system
        // prompt, and popupShown makes the return to this screen leave it.
        mFragmentView.findViewById(R.id.battery_optimization_ok_button).setOnClickListener( view -> {
            popupShown = true;
            updateSharedPref();
            requestToWhitelist();
                }
        );
    }

    private void configureAndroid11UI() {
        if (!mIsRegistration) {
            mTitle.setText(getString(R.string.lockout_title));
        }
    }

    private void configureAndroid10UI() {
        // On Android 10, registration shows the step label; otherwise the label is hidden but
        // keeps its space, and the title turns orange.
        TextView step = (TextView) mFragmentView.findViewById(R.id.battery_optimization_step_text);
        if (mIsRegistration) {
            step.setVisibility(View.VISIBLE);
            step.setText(String.format(getResources().getString(R.string.onboarding_permission_step), SCREEN_POSITION, getNumPermissionScreens()));
        } else {
            step.setVisibility(View.INVISIBLE);
            mTitle.setTextColor(getResources().getColor(R.color.burnt_orange));
        }
    }

    /**
     * Only the lockout flow writes the preference; registration leaves it untouched.
     */
    private void updateSharedPref() {
        if (!mIsRegistration) {
            SharedPreferences sp = Sp.get(mActivity);
            sp.edit().putBoolean("PREF_SHOW_BATTERY_OPTIMIZATION_LOCKOUT", false).apply();
        }
    }

    @SuppressLint("BatteryLife")
    private void requestToWhitelist() {
        // Asks the system to let this package ignore battery optimizations; the package: URI tells
        // the prompt which app to exempt.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Uri uri = Uri.parse("package:" + mActivity.getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity != null && !mActivity.isDestroyed()) {
            if (mActivity.getSupportActionBar() != null) {
                mActivity.getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
        logScreenAnalytics(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume()");
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }
        if (popupShown) {
            mActivity.showFragment(TabFragment.class.getSimpleName());
        } else {
            logScreenAnalytics(true);
        }
    }

    private void logScreenAnalytics(boolean openScreen) {
        // Example: onActivityCreated logs open and sets the flag, so the open call from the first
        // onResume returns early. onPause then logs close, and the next onResume logs open again.
        if (openScreen == mScreenOpenLogged) {
            return;
        }
        mScreenOpenLogged = openScreen;
        if (mIsRegistration) {
            analyticsLogger.logAnalytics(AppAnalyticsScreenDw.BATTERY_OPTIMIZATION_ONBOARDING, openScreen);
        } else {
            analyticsLogger.logAnalytics(AppAnalyticsScreenDw.BATTERY_OPTIMIZATION_LOCKOUT, openScreen);
        }
    }

    private void configureDetailText() {
        // Highlights the first occurrence of mAllowText in bold, black on Android 10 and blue
        // elsewhere. If the formatted text lacks the phrase, indexOf gives -1, no spans are set
        // and an error is logged.
        int colorReference = isAndroid10 ? R.color.app_black : R.color.dodger_blue;
        String detailString = getDetailText();
        int startIndex = detailString.indexOf(mAllowText);
        int endIndex = mAllowText.length() + startIndex;
        SpannableString allowAlwaysClickable = new SpannableString(detailString);
        if (startIndex >= 0) {
            allowAlwaysClickable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, colorReference)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            allowAlwaysClickable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            CLog.e(TAG, "Word to be highlighted not in the parent string");
        }
        mContent.setText(allowAlwaysClickable);
    }

    private String getDetailText() {
        String appName = getString(R.string.app_name);
        int detailText = selectDetailsToDisplay();
        // The resource receives the app name first and the allow phrase second.
        return getResources().getString(detailText, appName, mAllowText);
    }

    /**
     * Unknown variants fall back to the generic content string.
     */
    private int selectDetailsToDisplay() {
        String variant = PermissionVariantUtils.getConfiguredVariant(mActivity);
        switch (variant) {
            case "mileage":
                return R.string.battery_optimization_screen_content_mileage;
            case "discount":
                return R.string.battery_optimization_screen_content_discount;
            case "rewards":
                return R.string.battery_optimization_screen_content_rewards;
            default:
                return R.string.battery_optimization_screen_content;
        }
    }
}
