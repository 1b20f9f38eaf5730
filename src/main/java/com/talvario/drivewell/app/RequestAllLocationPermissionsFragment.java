/*
 * Shows the location-permission step of the permission flow and decides where the user goes once
 * they have answered. onCreate picks one of two layouts from isAndroid11OrAbove, and later setup
 * branches on that same flag. The older layout gets HTML title and description text plus a
 * why-link, while the Android 11 layout gets bold, coloured highlights built through
 * getFinalSpannedText. The continue button asks for full location permission, and onResume then
 * uses mFirstDisplayP to decide whether to stay or to leave through showNextFragment. Text for
 * each variant is chosen by matching PermissionVariantUtils.getConfiguredVariant against
 * "mileage", "discount" and "rewards", with a generic string otherwise.
 */
package com.talvario.drivewell.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.PermissionVariantUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.util.PermissionUtils;

public class RequestAllLocationPermissionsFragment extends DwFragment {
    public static final String TAG = "RequestAllLocationPermissionsFragment";
    public TextView permissionTitle;
    public TextView permissionDescription;
    public String mAllowAlwaysText;
    public boolean mIsRegistration;
    public StyleSpan styleSpan;
    public ForegroundColorSpan colorSpan;
    /**
     * Analytics screen chosen in onActivityCreated and null before it; onPause reuses it to log
     * the close.
     */
    public AppAnalyticsScreen SCREEN;
    /**
     * Stays true until the first onResume that finds the permission not denied, which separates
     * the initial display from later resumes such as the return from the system permission prompt.
     */
    public boolean mFirstDisplayP = true;
    /**
     * Fixed once in onCreate; it selects the layout and which setup path onViewCreated,
     * onActivityCreated and getDescription take.
     */
    public boolean mShouldUseAndroid11Features = false;
    public final static String ANALYTICS_SCREEN_LABEL_USER_FLOW = "flow";
    public final static String ANALYTICS_SCREEN_LABEL_USER_REQUESTED = "user_requested";
    /**
     * Keeps the educational popup to at most one showing per fragment instance.
     */
    public boolean isEducationalDialogShown = false;

    /**
     * This screen's number in the onboarding step label, passed as the first format argument.
     */
    public final int SCREEN_POSITION = 1;

    public RequestAllLocationPermissionsFragment() {
    }

    public static RequestAllLocationPermissionsFragment newInstance() {
        RequestAllLocationPermissionsFragment instance = new RequestAllLocationPermissionsFragment();
        CLog.v(TAG, "RequestAllLocationPermissionsFragment newInstance");
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }
        // A denied permission skips the screen at once. mFirstDisplayP is not cleared on this
        // path, so onPause still logs the screen as closed.
        if (Utils.permissionRequestDenied(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (mFirstDisplayP) {
                //Decrement the permission allowed attempts since permission is already denied.
                mActivity.updateLocationPermissionRequestBalance(-1);
            }
            showNextFragment();
        } else {
            CLog.v(TAG, "onResume()");
            // Clearing the flag here means the next onResume goes through showNextFragment.
            if (mFirstDisplayP) {
                mFirstDisplayP = false;
                //On first launch of screen for a user, do not navigate away.
                //Otherwise, after requesting permissions user will be in TabFragment
                //Decrement for the first time permission request screen is shown
                mActivity.updateLocationPermissionRequestBalance(-1);
            } else {
                showNextFragment();
            }
        }
    }

    /**
     * Used only outside registration: tints the title red and, when an action bar exists, shows or
     * hides the spacer from the shouldShowCloseLocationPermissionScreen flag and makes the close
     * button return to TabFragment. Without an action bar, neither the spacer visibility nor the
     * close listener is set.
     */
    private void configureNonRegistrationUI() {
        permissionTitle.setTextColor(getResources().getColor(R.color.retry_permissions_font_red));
        final boolean shouldShowCloseView = getResources().getBoolean(R.bool.shouldShowCloseLocationPermissionScreen);
        if (mActivity.getSupportActionBar() != null) {
            mFragmentView.findViewById(R.id.action_bar_spacing).setVisibility(shouldShowCloseView ? View.VISIBLE : View.GONE);
            mFragmentView.findViewById(R.id.close_button).setOnClickListener(v -> {
                mActivity.showFragment(TabFragment.class.getSimpleName());
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again by onViewCreated, onActivityCreated and getDescription, so all of them agree
        // on which layout is in use.
        mShouldUseAndroid11Features = isAndroid11OrAbove();
        super.mLayoutResId = mShouldUseAndroid11Features ? R.layout.fragment_request_location_android_11 : R.layout.gps_all_permissions_fragment;
        super.mTitleResId = R.string.menu_gps_permission;
        super.mShowMenuManualRecord = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The Android 11 layout is filled later by setupAndroid11Views, so nothing is bound here
        // and permissionTitle and permissionDescription stay null on that path.
        if (mShouldUseAndroid11Features) {
            return;
        }
        final String appName = getResources().getString(R.string.app_name);
        permissionTitle = (TextView) mFragmentView.findViewById(R.id.gps_permission_title);
        // The title resource takes the app name as its argument and is parsed as legacy HTML, so
        // markup in the string becomes styling.
        permissionTitle.setText(HtmlCompat.fromHtml(getResources().getString(R.string.gps_permission_title, appName), HtmlCompat.FROM_HTML_MODE_LEGACY));
        permissionDescription = (TextView) mFragmentView.findViewById(R.id.gps_permission_description);
        permissionDescription.setText(HtmlCompat.fromHtml(getDescription(false), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Formats the variant's detail resource with the app name as first argument and
     * mAllowAlwaysText as second, so mAllowAlwaysText must be set first, as setupAndroid11Views
     * does.
     */
    public String getPageDetailString() {
        String appName = getResources().getString(R.string.app_name);
        int detailText = selectDetailsToDisplay();
        return getResources().getString(detailText, appName, mAllowAlwaysText);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Open is logged here and close in onPause, and the activity is told which screen issued
        // the permission request.
        SCREEN = mShouldUseAndroid11Features ? AppAnalyticsScreenDw.LOCATION_PERMISSION_USING : AppAnalyticsScreenDw.LOCATION_PERMISSION_ALWAYS;
        analyticsLogger.logAnalytics(SCREEN, true);
        mActivity.setLocationPermissionRequestScreen(SCREEN);
        // Only the presence of the IS_REGISTRATION key matters here; its boolean value is not
        // read.
        mIsRegistration = getArguments() != null && getArguments().containsKey("IS_REGISTRATION");
        // The button requests full location permission and logs which request variant was made;
        // the answer is acted on when onResume runs again.
        mFragmentView.findViewById(R.id.gps_permission_continue).setOnClickListener(v -> {
            Utils.requestFullLocationPermissions(mActivity);
            analyticsLogger.logEvent(SCREEN, mShouldUseAndroid11Features ?
                    AppAnalyticsScreenDw.REQUESTED_LOCATION_PERMISSION_USING : AppAnalyticsScreenDw.REQUESTED_LOCATION_PERMISSION_ALWAYS);
                }
        );
        // The Android 11 layout has its own more-info link and no step label or close handling, so
        // setup stops once its views are filled.
        if (mShouldUseAndroid11Features) {
            setupAndroid11Views();
            return;
        }
        final TextView whyNeeded = (TextView) mFragmentView.findViewById(R.id.gps_permission_why);
        whyNeeded.setOnClickListener(whyNeededView -> {
            showInfoDialog();
        });

        // During registration the step label appears only while activity permission is still
        // missing, formatted with SCREEN_POSITION and getNumPermissionScreens(); outside
        // registration the close UI is set up instead.
        if (mIsRegistration) {
            if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {
                TextView step = (TextView) mFragmentView.findViewById(R.id.step);
                step.setVisibility(View.VISIBLE);
                step.setText(String.format(getResources().getString(R.string.onboarding_permission_step), SCREEN_POSITION, getNumPermissionScreens()));
            }
        } else {
            configureNonRegistrationUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Close is logged only while mFirstDisplayP is still true, which a normal first onResume
        // has already cleared.
        if (mFirstDisplayP) {
            analyticsLogger.logAnalytics(SCREEN, false);
        }
        CLog.v(TAG, "onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the action bar hidden in onResume, skipped when the activity is gone or already
        // destroyed.
        if (mActivity != null && !mActivity.isDestroyed()) {
            if (mActivity.getSupportActionBar() != null) {
                mActivity.getSupportActionBar().show();
            }
        }
    }

    /**
     * Returns the variant's description: moreInfo true gives the longer dialog text, false the
     * short on-screen text. Returns an empty string when the fragment has no context. In the
     * default case the dialog text also depends on the layout flag, and the short text receives
     * the app name as both format arguments.
     */
    private String getDescription(boolean moreInfo) {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        String appName = context.getString(R.string.app_name);
        String variant = PermissionVariantUtils.getConfiguredVariant(context);
        String description;
        switch (variant) {
            case "mileage":
                description = context.getString(moreInfo ? R.string.gps_permission_dialog_more_info_mileage_text : R.string.gps_permission_allow_all_mileage_description, appName);
                break;
            case "discount":
                description = context.getString(moreInfo ? R.string.gps_permission_dialog_more_info_discount_text : R.string.gps_permission_allow_all_discount_description, appName);
                break;
            case "rewards":
                description = context.getString(moreInfo ? R.string.gps_permission_dialog_more_info_reward_text : R.string.gps_permission_allow_all_rewards_description, appName);
                break;
            default:
                if (moreInfo) {
                    description = context.getString(mShouldUseAndroid11Features ? R.string.gps_permission_dialog_more_info_text_v2 : R.string.gps_permission_dialog_more_info_text, appName);
                } else {
                    description = context.getString(R.string.gps_permission_allow_all_description, appName,  appName);
                }
                break;
        }
        return description;
    }

    /**
     * The OK button cancels the dialog, which fires the dismiss listener, so the close of the
     * additional-info screen is logged too. The open event is logged right after show and tagged
     * as user requested.
     */
    private void showInfoDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final String dialogTitle = getString(R.string.gps_permission_dialog_title);
        builder.setTitle(dialogTitle);
        final String dialogContent = getDescription(true);
        builder.setMessage(dialogContent);
        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> dialog.cancel());
        builder.setOnDismissListener(dialog -> analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.LOCATION_PERMISSION_ADDL_INFO, false, ANALYTICS_SCREEN_LABEL_USER_REQUESTED, null));
        builder.show();
        analyticsLogger.logCustomScreen(AppAnalyticsScreenDw.LOCATION_PERMISSION_ADDL_INFO, true, ANALYTICS_SCREEN_LABEL_USER_REQUESTED, null);
    }

    /**
     * Creates the blue and bold spans handed to getFinalSpannedText. highlightDialogContent reads
     * the same fields, so they must be set before the educational popup builds its text.
     */
    private void initializeSpanDecorationVariables() {
        colorSpan = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.dodger_blue));
        styleSpan = new StyleSpan(Typeface.BOLD);
    }

    /**
     * Fills the Android 11 layout: a bold title, the detail text with the allow-always phrase
     * highlighted, two steps that each highlight the option to pick, and a clickable more-info
     * line. Step one switches to precise-location wording when
     * Utils.shouldDisplayPreciseLocationLanguage says so.
     */
    private void setupAndroid11Views() {
        TextView title = ((TextView) mFragmentView.findViewById(R.id.title));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(getString(R.string.location_permission_title));
        initializeSpanDecorationVariables();

        TextView details = (TextView) mFragmentView.findViewById(R.id.details);
        // Must be set before getPageDetailString, which formats this phrase into the detail text
        // that is then searched for it.
        mAllowAlwaysText = getResources().getString(R.string.allow_all_time);
        String pageDetailString = getPageDetailString();
        SpannableString spannablePageDetailString = new SpannableString(pageDetailString);
        SpannableString finaldPageString = getFinalSpannedText(spannablePageDetailString, colorSpan, styleSpan,
                pageDetailString, mAllowAlwaysText);
        details.setText(finaldPageString);

        String whileUsingApp = getResources().getString(R.string.while_using_app);
        String stepOne = Utils.shouldDisplayPreciseLocationLanguage(mActivity) ? getResources().getString(R.string.location_permission_step_one_and12, whileUsingApp) : getResources().getString(R.string.location_permission_step_one, whileUsingApp);
        SpannableString spannableStepOne = new SpannableString(stepOne);
        TextView textViewStepOne = (TextView) mFragmentView.findViewById(R.id.step_one);
        SpannableString finalStepOne = getFinalSpannedText(spannableStepOne, colorSpan, styleSpan,
                stepOne, whileUsingApp);
        textViewStepOne.setText(finalStepOne);

        String stepTwo = getResources().getString(R.string.location_permission_step_two_api30, mAllowAlwaysText);
        SpannableString spannableStepTwo = new SpannableString(stepTwo);
        TextView textViewStepTwo = (TextView) mFragmentView.findViewById(R.id.step_two);
        SpannableString finalStepTwo = getFinalSpannedText(spannableStepTwo, colorSpan, styleSpan,
                stepTwo, mAllowAlwaysText);
        textViewStepTwo.setText(finalStepTwo);

        String moreInfo = getResources().getString(R.string.gps_permission_more_info);
        Spannable allowAll = new SpannableString(moreInfo);
        // The whole more-info string is one ClickableSpan that opens the info dialog.
        // LinkMovementMethod is needed for taps to reach the span, and the transparent highlight
        // hides the press tint.
        allowAll.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showInfoDialog();
            }
        }, 0, moreInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView allowAllTextView = ((TextView) mFragmentView.findViewById(R.id.more_info));
        allowAllTextView.setText(allowAll);
        allowAllTextView.setMovementMethod(LinkMovementMethod.getInstance());
        allowAllTextView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Reports itself as the "always" location screen and ignores taps outside the dialog. The OK
     * choice logs yes and requests background location; the other logs no and moves to the
     * activity-permission screen. Both dismiss the dialog, and dismissal logs the screen as
     * closed.
     */
    private void showEducationalPopup() {
        final AppAnalyticsScreen screen = AppAnalyticsScreenDw.LOCATION_PERMISSION_ALWAYS;
        mActivity.setLocationPermissionRequestScreen(screen);
        Dialog educationalDialog = new Dialog(getContext());
        educationalDialog.setContentView(R.layout.location_permission_educational_dialog);
        educationalDialog.setCanceledOnTouchOutside(false);
        educationalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView popupContent = educationalDialog.findViewById(R.id.popup_content);
        TextView borrowPhoneCTA = educationalDialog.findViewById(R.id.ok_text);
        TextView personalUseCTA = educationalDialog.findViewById(R.id.no_thanks_text);

        highlightDialogContent(popupContent);

        borrowPhoneCTA.setOnClickListener(v -> {
            analyticsLogger.logEvent(screen, AppAnalyticsScreenDw.LOCATION_SETTINGS_YES);
            Utils.requestBackgroundPermission(mActivity);
            educationalDialog.dismiss();
        });

        personalUseCTA.setOnClickListener(v -> {
            analyticsLogger.logEvent(screen, AppAnalyticsScreenDw.LOCATION_SETTINGS_NO);
            mActivity.showActivityPermissionFragment();
            educationalDialog.dismiss();
        });

        educationalDialog.setOnDismissListener(dialog -> analyticsLogger.logAnalytics(screen, false));
        analyticsLogger.logAnalytics(screen, true);
        educationalDialog.show();
    }

    /**
     * Picks the variant's popup text, keeping the generic resource when there is no context or the
     * variant is unknown. It formats it with the allow-always phrase first and the app name
     * second, the reverse of getPageDetailString, and then highlights the phrase with the shared
     * span fields.
     */
    private void highlightDialogContent(TextView dialogTextView) {
        String allowAlwaysText = getResources().getString(R.string.allow_all_time);
        String appName = getResources().getString(R.string.app_name);
        int detailText = R.string.educational_popup_text;
        Context context = getContext();
        if (context != null) {
            String variant = PermissionVariantUtils.getConfiguredVariant(context);
            switch (variant) {
                case "mileage":
                    detailText = R.string.educational_popup_mileage_text;
                    break;
                case "discount":
                    detailText = R.string.educational_popup_discount_text;
                    break;
                case "rewards":
                    detailText = R.string.educational_popup_reward_text;
                    break;
            }
        }
        String dialogDetailString = getResources().getString(detailText, allowAlwaysText, appName);
        SpannableString spannableDialogDetailString = new SpannableString(dialogDetailString);
        SpannableString finalDialogDetailString = getFinalSpannedText(spannableDialogDetailString, colorSpan, styleSpan,
                dialogDetailString, allowAlwaysText);
        dialogTextView.setText(finalDialogDetailString);
    }

    /**
     * Applies both spans to the first occurrence of stringToBeHighlighted in parentString, which
     * must be the same text that spanString wraps so the indices line up. Example: "Tap Allow all
     * the time" with "Allow all the time" gives start 4 and end 22. If the phrase is absent,
     * indexOf yields -1, no span is set, an error is logged and the text comes back plain.
     */
    private SpannableString getFinalSpannedText(SpannableString spanString, ForegroundColorSpan colorSpan,
                                                StyleSpan styleSpan, String parentString, String stringToBeHighlighted) {
        int startIndex = parentString.indexOf(stringToBeHighlighted);
        int endIndex = stringToBeHighlighted.length() + startIndex;
        if (startIndex >= 0) {
            spanString.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(styleSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            CLog.e(TAG, "Word to be highlighted not in the parent string");
        }
        return spanString;
    }

    /**
     * Outside registration, or once activity permission is held, the user goes to TabFragment.
     * During registration without that permission, the educational popup is shown the first time
     * Utils.shouldShowEducationalPopup allows it. Any later call, or a call where the popup is not
     * wanted, moves straight to the activity-permission screen.
     */
    private void showNextFragment() {
        if (!mIsRegistration || PermissionUtils.hasUserActivityPermissions(mActivity)) {
            mActivity.showFragment(TabFragment.class.getSimpleName());
        } else {
            if (mIsRegistration) {
                if (!isEducationalDialogShown && Utils.shouldShowEducationalPopup(mActivity)) {
                    isEducationalDialogShown = true;
                    showEducationalPopup();
                } else {
                    mActivity.showActivityPermissionFragment();
                }
            } else {
                mActivity.showFragment(RequestActivityRecognitionPermissionFragment.class.getSimpleName());
            }
        }
    }

    /**
     * Returns the inverse of the same resource flag that decides whether the close spacer is
     * visible.
     */
    @Override
    public boolean onBackPressed() {
        return !getResources().getBoolean(R.bool.shouldShowCloseLocationPermissionScreen);
    }

    /**
     * Maps the configured variant to a detail string resource; the generic resource covers both a
     * missing context and any unrecognised variant.
     */
    public int selectDetailsToDisplay() {
        Context context = getContext();
        if (context == null) {
            return R.string.location_permission_detail;
        }
        String variant = PermissionVariantUtils.getConfiguredVariant(context);
        switch (variant) {
            case "mileage":
                return R.string.location_permission_mileage_detail;
            case "discount":
                return R.string.location_permission_discount_detail;
            case "rewards":
                return R.string.location_permission_reward_detail;
            default:
                return R.string.location_permission_detail;
        }
    }
}
