/*
 * Shows an explanation screen for location access whose text depends on a configured permission
 * variant, and hands off to the tab screen once access is granted or the request flow has started.
 * onCreate sets the layout and title fields the base class uses, onActivityCreated wires the "why"
 * link and the continue button to dialogs, and onResume decides whether to leave. The continue
 * button sets hasShownPermissionDialog before its dialog opens, so every later onResume navigates
 * away whatever the user chose in that dialog. Analytics are paired: screen shown and hidden
 * across onResume and onPause, and across each dialog's show and dismiss.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.PermissionVariantUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

public class RequestLocationPermissionFragment extends DwFragment {
    public static final String TAG = "RequestLocationPermissionFragment";

    public TextView descriptionTextView;
    public View mContinueButton;
    public TextView whyNeedPermission;

    /**
     * Keeps displayAppSettings from stacking a second dialog; only the dialog's cancel listener
     * clears it.
     */
    public boolean isDialogVisible = false;
    /**
     * Set as soon as the continue button is pressed, not when permission is granted; onResume
     * reads it to decide whether to leave this screen.
     */
    public boolean hasShownPermissionDialog = false;
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.LOCATION_PERMISSION;

    /**
     * Offers to open this app's page in system settings. The positive button launches settings and
     * then calls cancel(), which fires the cancel listener, so isDialogVisible is reset both after
     * the button and after a back press.
     */
    private void displayAppSettings() {
        if (!isDialogVisible) {
            isDialogVisible = true;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
            builder.setTitle(getString(R.string.gps_permission_you_denied));
            builder.setMessage(String.format(getString(R.string.gps_permission_you_denied_description), getString(R.string.app_name)));
            builder.setPositiveButton(getString(R.string.gps_permission_settings), (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + mActivity.getPackageName());
                intent.setData(uri);
                startActivity(intent);
                dialog.cancel();
            });
            builder.setOnCancelListener(dialog -> {
                isDialogVisible = false;
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Picks the description for the configured variant: "rewards", "mileage" and "discount" each
     * have a screen and dialog string, and any other value uses the generic pair. The dialog
     * string takes the app name as its format argument; the screen string is read unformatted. For
     * example, variant "mileage" with dialog true returns
     * gps_permission_mileage_dialog_description filled with app_name. With no context attached it
     * returns an empty string.
     */
    private String getPermissionDescription(final boolean dialog) {
        final Context context = getContext();
        if (context == null) {
            return "";
        }
        final int resId;
        final String variant = PermissionVariantUtils.getConfiguredVariant(context);
        switch (variant) {
            case "rewards":
                resId = dialog
                        ? R.string.gps_permission_rewards_dialog_description
                        : R.string.gps_permission_rewards_description;
                break;
            case "mileage":
                resId = dialog
                        ? R.string.gps_permission_mileage_dialog_description
                        : R.string.gps_permission_mileage_description;
                break;
            case "discount":
                resId = dialog
                        ? R.string.gps_permission_discount_dialog_description
                        : R.string.gps_permission_discount_description;
                break;
            default:
                resId = dialog
                        ? R.string.gps_permission_dialog_description
                        : R.string.gps_permission_description;
                break;
        }
        return dialog
                ? context.getString(resId, context.getString(R.string.app_name))
                : context.getString(resId);
    }

    public static RequestLocationPermissionFragment newInstance() {
        RequestLocationPermissionFragment fragment = new RequestLocationPermissionFragment();
        CLog.v(TAG, "RequestLocationPermissionFragment newInstance");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        descriptionTextView = (TextView) mFragmentView.findViewById(R.id.gps_permission_description);
        whyNeedPermission = (TextView) mFragmentView.findViewById(R.id.gps_permission_why);

        // Informational dialog only, it requests nothing. The screen is logged as shown right
        // after show() and as hidden from the dismiss listener, tagged "user_requested" so it can
        // be told apart from the continue flow.
        whyNeedPermission.setOnClickListener(view -> {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
            builder.setTitle(getString(R.string.gps_permission_dialog_title));
            builder.setMessage(getPermissionDescription(true));
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.cancel());
            builder.setOnDismissListener(dialog -> analyticsLogger.logCustomScreen(
                    AppAnalyticsScreenDw.LOCATION_PERMISSION_ADDL_INFO,
                    false,
                    "user_requested",
                    null));
            builder.show();
            analyticsLogger.logCustomScreen(
                    AppAnalyticsScreenDw.LOCATION_PERMISSION_ADDL_INFO,
                    true,
                    "user_requested",
                    null);
        });

        mContinueButton = mFragmentView.findViewById(R.id.gps_permission_continue);
        mContinueButton.setOnClickListener(view -> {
            // Set before the dialog appears, so closing the dialog without pressing OK still
            // counts as having shown it and the next onResume leaves the screen.
            hasShownPermissionDialog = true;
            analyticsLogger.logCustomScreen(
                    AppAnalyticsScreenDw.LOCATION_PERMISSION_ADDL_INFO,
                    true,
                    "flow",
                    null);
            new AlertDialog.Builder(mActivity)
                    .setTitle(getString(R.string.gps_permission_dialog_title))
                    .setMessage(String.format(getString(R.string.gps_permission_dialog_description), getString(R.string.app_name)))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        // cancel() runs first, then the permission request and the analytics
                        // event; the dismiss listener then logs the info screen as hidden with the
                        // "flow" tag.
                        dialog.cancel();
                        Utils.requestFullLocationPermissions(mActivity);
                        analyticsLogger.logEvent(SCREEN, AppAnalyticsScreenDw.REQUESTED_LOCATION_PERMISSION);
                    })
                    .setOnDismissListener(dialog -> analyticsLogger.logCustomScreen(
                            AppAnalyticsScreenDw.LOCATION_PERMISSION_ADDL_INFO,
                            false,
                            "flow",
                            null))
                    .show();
        });

        // Runs on every onActivityCreated, so each time the view is recreated this adjustment of
        // -2 is applied again.
        mActivity.updateLocationPermissionRequestBalance(-2);
        descriptionTextView.setText(getPermissionDescription(false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.gps_permission_fragment;
        mTitleResId = R.string.menu_gps_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume()");
        analyticsLogger.logAnalytics(SCREEN, true);
        // Both coarse and fine location must be granted; either one alone does not leave the
        // screen unless the continue button has already been pressed.
        if (((ContextCompat.checkSelfPermission(mActivity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) ||
                hasShownPermissionDialog) {
            // leave once the permissions are granted or the request has already been made
            mActivity.showFragment("TabFragment");
        }
    }
}
