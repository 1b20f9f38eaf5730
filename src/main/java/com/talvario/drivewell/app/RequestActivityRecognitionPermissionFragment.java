/*
 * Runs the screen that asks for the physical activity (motion) permission, during registration or
 * later from the app. onCreate picks a layout for Android 11 and above or for older versions, and
 * onViewCreated and onActivityCreated then fill in text and wire the buttons for that layout. The
 * continue button asks the system for the permission. Each onResume then decides whether to stay
 * on the screen or move on to the battery optimization screen or "TabFragment". The permission
 * text depends on the variant returned by PermissionVariantUtils ("discount", "mileage", "rewards"
 * or another value).
 */
package com.talvario.drivewell.app;

import androidx.core.text.HtmlCompat;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.PermissionVariantUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.util.PermissionUtils;

public class RequestActivityRecognitionPermissionFragment extends DwFragment {
    public static final String TAG = "RequestActivityRecognitionPermissionFragment";
    /**
     * Step number shown in the onboarding step indicator, formatted together with
     * getNumPermissionScreens() as the total.
     */
    public final int SCREEN_POSITION = 2;
    public final AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.MOTION_PERMISSION;

    /**
     * Set by configureAndroid11UI before getInfoText runs, because getInfoText passes it as a
     * format argument and configureAndroid11UI also searches for it to highlight it.
     */
    public String mAllowText;
    /**
     * Stays true until the first onResume in which the request is not denied. While true, onPause
     * logs the screen exit and onResume spends one permission request from the activity's balance.
     */
    public boolean mFirstDisplayP = true;

    // Set when the screen is shown during registration
    public boolean mIsRegistration;
    /**
     * Set in onCreate, then read to choose the layout, the UI setup path, the more-info dialog
     * text, and whether onViewCreated sets the text.
     */
    public boolean mShouldShowAndroid11Features = false;

    public TextView whyNeedPermission;
    public TextView title;
    public TextView description;

    /**
     * Sets up the pre-Android 11 layout. Its title and description are already set in
     * onViewCreated.
     */
    private void configureAndroid10UI() {
        whyNeedPermission = mFragmentView.findViewById(R.id.activity_permission_why);
        whyNeedPermission.setOnClickListener((view) -> showMoreInfoDialog());

        if (mIsRegistration) {
            // The step indicator appears only during registration and only while the permission is
            // still missing. For example, with 3 permission screens it formats 2 and 3 into the
            // step string.
            if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {
                TextView stepView = mFragmentView.findViewById(R.id.step);
                stepView.setVisibility(View.VISIBLE);
                stepView.setText(String.format(getResources().getString(R.string.onboarding_permission_step), SCREEN_POSITION, getNumPermissionScreens()));
            }
        } else {
            configureNonRegistrationUI();
        }
    }


    private void configureAndroid11UI() {
        mAllowText = getResources().getString(R.string.activity_permission_description_allow);
        String infoText = getInfoText();
        // indexOf returns -1 when the allow text is missing. The span code below is then skipped,
        // so the negative start never reaches setSpan.
        int startPosition = infoText.indexOf(mAllowText);
        int endPosition = startPosition + mAllowText.length();
        Spannable spanText = new SpannableString(infoText);
        if (startPosition >= 0) {
            // Colour and bold cover the same range. EXCLUSIVE_EXCLUSIVE keeps text inserted at
            // either edge out of the highlight. For example, "Allow" found at index 4 spans 4 to
            // 9.
            spanText.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(mActivity, (R.color.dodger_blue))), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new StyleSpan(Typeface.BOLD), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            CLog.e(TAG, "Word to be highlighted not in the parent string");
        }
        title = mFragmentView.findViewById(R.id.activity_permission_title);
        description = mFragmentView.findViewById(R.id.activity_permission_description);
        // The Android 11 title is set here because onViewCreated skips the title and description
        // for this layout.
        title.setText(HtmlCompat.fromHtml(getString(R.string.activity_permission_title, getString(R.string.app_name)), 0));
        description.setText(spanText);

        whyNeedPermission = mFragmentView.findViewById(R.id.more_info);
        whyNeedPermission.setOnClickListener(view -> {
            showMoreInfoDialog();
        });
    }

    /**
     * Turns the title red, and when an action bar exists, hides it and shows the spacer and the
     * close button that lead back to "TabFragment".
     */
    private void configureNonRegistrationUI() {
        ((TextView) mFragmentView.findViewById(R.id.activity_permission_title)).setTextColor(getResources().getColor(R.color.retry_permissions_font_red)); // change the title to red
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
            // show the spacing below the action bar
            mFragmentView.findViewById(R.id.action_bar_spacing).setVisibility(View.VISIBLE);

            // the close button returns to the tab screen
            mFragmentView.findViewById(R.id.close_button).setOnClickListener(view -> mActivity.showFragment("TabFragment"));
        }
    }

    /**
     * Returns an empty string when the fragment has no context. Otherwise it picks a base string,
     * moves the dialog text to the v2 string on Android 11, and lets a known variant replace
     * either choice. For example, "mileage" with isMoreInfoDialog true gives the mileage more-info
     * text even on Android 11. Unknown variants keep the base choice.
     */
    private String getPermissionDescription(boolean isMoreInfoDialog) {
        Context context = getContext();

        if (context == null) {
            return "";
        }

        String variant = PermissionVariantUtils.getConfiguredVariant(context);
        String appName = context.getString(R.string.app_name);
        int id = isMoreInfoDialog ? R.string.activity_permission_dialog_more_info_text : R.string.activity_permission_description;

        if (isMoreInfoDialog && mShouldShowAndroid11Features) {
            id = R.string.activity_permission_dialog_more_info_text_v2;
        }

        switch (variant) {
            case "discount":
                id = isMoreInfoDialog ?
                        R.string.activity_permission_dialog_more_info_discount_text :
                        R.string.activity_permission_discount_description;
                break;
            case "mileage":
                id = isMoreInfoDialog ?
                        R.string.activity_permission_dialog_more_info_mileage_text :
                        R.string.activity_permission_mileage_description;
                break;
            case "rewards":
                id = isMoreInfoDialog ?
                        R.string.activity_permission_dialog_more_info_reward_text :
                        R.string.activity_permission_reward_description;
                break;
            default:
        }

        // Every chosen string is formatted with the app name as its only argument.
        return context.getString(id, appName);
    }

    public static RequestActivityRecognitionPermissionFragment newInstance() {
        RequestActivityRecognitionPermissionFragment permissionFragment = new RequestActivityRecognitionPermissionFragment();
        CLog.v(TAG, "RequestActivityRecognitionPermissionFragment newInstance");
        return permissionFragment;
    }

    /**
     * Logs the additional-info screen as opened right after showing the dialog, and as closed when
     * it is dismissed. Pressing OK cancels the dialog, which also dismisses it, so that path logs
     * the close too.
     */
    private void showMoreInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.activity_permission_dialog_title));

        String message = getPermissionDescription(true);

        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), (DialogInterface dialog, int whichButton) -> dialog.cancel());
        builder.setOnDismissListener(dialog -> {
            analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.MOTION_PERMISSION_ADDL_INFO, false, "user_requested", null);
        });
        builder.show();
        analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.MOTION_PERMISSION_ADDL_INFO, true, "user_requested", null);
    }

    public String getInfoText() {
        String appName = getString(R.string.app_name);
        int id = selectDetailsToDisplay();
        // Formats with the app name first and mAllowText second, so the chosen string must take
        // both in that order.
        return getResources().getString(id, appName, mAllowText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the presence of the key counts as registration; its value is never read.
        mIsRegistration = getArguments() != null && getArguments().containsKey("IS_REGISTRATION");
        analyticsLogger.logAnalytics(SCREEN, true);

        mFragmentView.findViewById(R.id.activity_permission_continue).setOnClickListener(view -> {
            analyticsLogger.logEvent(AppAnalyticsScreenDw.REQUESTED_MOTION_PERMISSION);
            // Marks the screen as viewed during onboarding. onResume requires this mark before it
            // routes to the battery optimization screen.
            mActivity.setActivityPermViewedDuringOnboarding();
            // 204 is the request code passed with the permission request.
            androidx.core.app.ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                        204);
        });

        if (mShouldShowAndroid11Features) {
            configureAndroid11UI();
        } else {
            configureAndroid10UI();
        }

        // Registration completion is logged each time the fragment reaches this point with the
        // registration flag set.
        if (mIsRegistration) {
            analyticsLogger.logEvent(SCREEN, AppAnalyticsScreenDw.COMPLETED_REGISTRATION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same flag then decides which layout resource is stored for the screen.
        mShouldShowAndroid11Features = isAndroid11OrAbove();
        mLayoutResId = mShouldShowAndroid11Features ?
                R.layout.activity_recognition_permission_fragment_api30 : R.layout.activity_recognition_permission_fragment ;
        mTitleResId = R.string.menu_activity_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shows the action bar again, since onResume and configureNonRegistrationUI hide it. The
        // null and destroyed checks skip this when the activity is gone or has no action bar.
        if (mActivity != null && !mActivity.isDestroyed() && mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");

        // Log the screen exit only on the first display
        if (mFirstDisplayP) {
            analyticsLogger.logAnalytics(SCREEN, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume()");
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }

        // The battery screen comes next only when the device needs it and this screen's continue
        // button has been pressed at some point.
        boolean motionBatterySupressionNeeded = Utils.shouldShowBatteryOptimizationScreen(mActivity) && mActivity.isActivityPermViewedDuringOnboarding();
        // After a denial the screen leaves at once. The request balance drops only while
        // mFirstDisplayP is still true, and this branch never clears the flag, so every resume
        // that finds a denial before the first successful resume also spends one from the balance.
        if (Utils.permissionRequestDenied(mActivity, Manifest.permission.ACTIVITY_RECOGNITION)) {
            if (mFirstDisplayP) {
                mActivity.updateUserActivityPermissionRequestBalance(-1);
            }

            if (motionBatterySupressionNeeded) {
                mActivity.showBatteryOptimizationScreen(mIsRegistration);
            } else {
                mActivity.showFragment("TabFragment");
            }

        } else {
            // First resume: the flag clears and one request is spent, but the screen stays. Any
            // later resume, such as returning from the system dialog, moves on to the next screen.
            if (mFirstDisplayP) {
                mFirstDisplayP = false;
                mActivity.updateUserActivityPermissionRequestBalance(-1);
            } else {
                if (motionBatterySupressionNeeded) {
                    mActivity.showBatteryOptimizationScreen(mIsRegistration);
                } else {
                    mActivity.showFragment("TabFragment");
                }
            }

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String appName = getString(R.string.app_name);
        title = mFragmentView.findViewById(R.id.activity_permission_title);
        description = mFragmentView.findViewById(R.id.activity_permission_description);
        // Bold is applied to the title in both layouts.
        title.setTypeface(null, Typeface.BOLD); // set the title bold
        if (!mShouldShowAndroid11Features) {
            // Only the pre-Android 11 layout gets its text here. HtmlCompat lets the string
            // resources carry markup.
            title.setText(HtmlCompat.fromHtml(getString(R.string.activity_permission_title, appName), 0));
            description.setText(HtmlCompat.fromHtml(getPermissionDescription(false), 0));
        }
    }

    /**
     * Chooses the v2 description used by getInfoText for the Android 11 layout. The default case
     * covers any variant not listed.
     */
    public int selectDetailsToDisplay() {
        String variant = PermissionVariantUtils.getConfiguredVariant(mActivity);
        int id;

        switch (variant) {
            case "discount":
                id = R.string.activity_permission_discount_description_v2;
                break;
            case "mileage":
                id = R.string.activity_permission_mileage_description_v2;
                break;
            case "rewards":
                id = R.string.activity_permission_reward_description_v2;
                break;
            default:
                id = R.string.activity_permission_description_v2;
        }
        return id;
    }
}
