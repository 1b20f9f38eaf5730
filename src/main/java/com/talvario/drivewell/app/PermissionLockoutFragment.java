/*
 * Shows a full-screen lockout when location or motion permission is missing or the activity
 * reports a Bluetooth lockout, and leaves it once the cause is gone. On every resume
 * updateLockoutState re-checks permissions and sets lockoutType. It then either moves on through
 * showFragment or logs a pageview and fills the title, details and numbered steps through
 * setupLockout. lockoutType drives text choice, the analytics screen and event, and the permission
 * check, and the fix button click reads the SCREEN and EVENT that logScreenAnalytics stored. A bus
 * subscriber, registered from onStart to onStop, re-runs the check when Bluetooth state changes
 * during a Bluetooth lockout.
 */
package com.talvario.drivewell.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.PermissionVariantUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.PermissionUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This fragment informs the user that permissions for this app have been "locked out".
 * It points the user to the app settings menu (or to enabling Bluetooth) to fix this lockout.
 */
public class PermissionLockoutFragment extends DwFragment {

    /**
     * Values for lockoutType. The order of checks in updateLockoutState gives them precedence:
     * combo first, then location, then motion, then Bluetooth. An unassigned int field defaults to
     * 0, which reads as LOCKOUT_MOTION.
     */
    public static final int LOCKOUT_MOTION = 0;
    public static final int LOCKOUT_LOCATION = 1;
    public static final int LOCKOUT_LOCATION_AND_MOTION = 2;
    public static final int LOCKOUT_BLUETOOTH = 3;
    /**
     * Also compared, ignoring case, against back stack entry names in selectFragmentToDisplay, so
     * changing it changes which entry is skipped when leaving this screen.
     */
    public static final String TAG = "PermissionsLockout";
    /**
     * SCREEN and EVENT are filled by logScreenAnalytics from lockoutType and read later by the fix
     * button click, so that click logs whatever the most recent call stored.
     */
    public AppAnalyticsScreen SCREEN;
    public AppAnalyticsScreen EVENT;
    /**
     * Created in onCreate, registered on the bus in onStart and unregistered in onStop, so
     * Bluetooth events arrive only while the fragment is started.
     */
    public Subscriber mSubscriber;
    /**
     * The type of lockout the user is experiencing.
     * Possible values are {@link #LOCKOUT_MOTION},
     * {@link #LOCKOUT_LOCATION}, {@link #LOCKOUT_LOCATION_AND_MOTION}
     * and {@link #LOCKOUT_BLUETOOTH}.
     */
    public int lockoutType;
    /**
     * Bound in onActivityCreated; setupLockout and configureBtLockoutScreen write into them, so
     * both must run after that binding.
     */
    public TextView mTitleView;
    public TextView detailsView;
    /**
     * Determines language that is shown to the user on the permission lockout screen.
     */
    public boolean mShouldUsePreciseLocationLanguage = false;

    /**
     * Arguments are left empty; the lockout type is not passed in but worked out from live
     * permission state on each resume.
     */
    public static PermissionLockoutFragment newInstance() {
        PermissionLockoutFragment result = new PermissionLockoutFragment();
        Bundle args = new Bundle();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitleView = mFragmentView.findViewById(R.id.title);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);

        detailsView = mFragmentView.findViewById(R.id.details);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and title resources are passed to the base DwFragment through its fields rather
        // than inflated here.
        mLayoutResId = R.layout.fragment_permission_lockout;
        mTitleResId = R.string.menu_lockout;
        mSubscriber = new Subscriber();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the action bar hidden in onResume. The activity checks skip this when the
        // fragment outlives a destroyed activity.
        if (mActivity != null && !mActivity.isDestroyed() && mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Logs a non-pageview entry for the lockout type last set. If no type was ever assigned,
        // the default 0 makes this log the motion lockout screen.
        logScreenAnalytics(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden while the lockout is visible.
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }
        // Re-evaluated on every resume so that returning from the system settings opened by the
        // fix button either clears or refreshes the screen.
        updateLockoutState();
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.bus.register(mSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.bus.unregister(mSubscriber);
    }

    /**
     * @return the string resource id of the lockout details for the configured program variant
     */
    private int getProgramDescription() {
        // First picks the neutral text for the lockout type, with Bluetooth taking the final else.
        // If a context is available, it then overrides that choice with the variant-specific text.
        // The location branches defer to selectLocationLockoutDetailResId, whose "neutral"
        // argument lands in its default case.
        int descriptionId;
        if (isComboLockout()) {
            descriptionId = R.string.combo_lockout_details;
        } else if (isMotionLockout()) {
            descriptionId = R.string.activity_lockout_details;
        } else if (isLocationLockout()) {
            descriptionId = selectLocationLockoutDetailResId("neutral");
        } else {
            descriptionId = R.string.bluetooth_lockout_details;
        }

        Context context = getContext();
        // Without a context the configured variant cannot be read, so the neutral choice is
        // returned.
        if (context == null) {
            return descriptionId;
        }

        String configuredVariant = PermissionVariantUtils.getConfiguredVariant(context);
        // A variant other than rewards, discount or mileage matches no case and keeps the neutral
        // id chosen above.
        switch (configuredVariant) {
            case "rewards":
                descriptionId = isComboLockout() ? R.string.combo_lockout_reward_details :
                        isMotionLockout() ? R.string.activity_lockout_reward_details :
                                isLocationLockout() ? selectLocationLockoutDetailResId(configuredVariant) :
                                        R.string.bluetooth_lockout_reward_details;
                break;
            case "discount":
                descriptionId = isComboLockout() ? R.string.combo_lockout_discount_details :
                        isMotionLockout() ? R.string.activity_lockout_discount_details :
                                isLocationLockout() ? selectLocationLockoutDetailResId(configuredVariant) :
                                        R.string.bluetooth_lockout_discount_details;
                break;
            case "mileage":
                descriptionId = isComboLockout() ? R.string.combo_lockout_mileage_details :
                        isMotionLockout() ? R.string.activity_lockout_mileage_details :
                                isLocationLockout() ? selectLocationLockoutDetailResId(configuredVariant) :
                                        R.string.bluetooth_lockout_mileage_details;
                break;
        }
        return descriptionId;
    }

    /**
     * @return true if the lockout type corresponds to Bluetooth
     */
    private boolean isBluetoothLockout() {
        return lockoutType == LOCKOUT_BLUETOOTH;
    }

    /**
     * Check if the lockout corresponds to motion and location permissions
     *
     * @return true if the lockout occurred in both permission requests, motion and location
     */
    private boolean isComboLockout() {
        return lockoutType == LOCKOUT_LOCATION_AND_MOTION;
    }

    /**
     * @return true if the lockout type corresponds to location
     */
    private boolean isLocationLockout() {
        return lockoutType == LOCKOUT_LOCATION;
    }

    /**
     * @return true if the lockout type corresponding to motion
     */
    private boolean isMotionLockout() {
        return lockoutType == LOCKOUT_MOTION;
    }

    /**
     * Checks the permission (or Bluetooth state) belonging to the current lockout type
     *
     * @return true if the permission is currently granted
     */
    private boolean isPermissionGranted() {
        // The combo case returns true as soon as either permission is granted. The only caller
        // shown, Subscriber, reaches this only during a Bluetooth lockout, where it returns true
        // once the activity no longer asks for that lockout.
        switch (lockoutType) {
            case LOCKOUT_LOCATION:
                return PermissionUtils.hasFullLocationPermissions(mActivity);
            case LOCKOUT_MOTION:
                return PermissionUtils.hasUserActivityPermissions(mActivity);
            case LOCKOUT_LOCATION_AND_MOTION:
                return PermissionUtils.hasUserActivityPermissions(mActivity) ||
                        PermissionUtils.hasFullLocationPermissions(mActivity);
            case LOCKOUT_BLUETOOTH:
                return !mActivity.shouldShowBluetoothLockout();
        }
        // Any lockoutType outside the four constants counts as not granted.
        return false;
    }

    /**
     * Opens the app settings for the user
     */
    private void launchSettings() {
        // Opens this app's page in system settings. The data URI has the form "package:" followed
        // by the app's package name, which selects which app's details page is shown.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse(new StringBuilder("package:")
                .append(mActivity.getPackageName())
                .toString());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * pageview is true when a lockout is set up and false on pause. SCREEN and EVENT stay as they
     * were for an unknown lockoutType, so the null check only fires if no earlier call ever set
     * them.
     */
    private void logScreenAnalytics(boolean pageview) {
        switch (lockoutType) {
            case LOCKOUT_MOTION:
                SCREEN = AppAnalyticsScreenDw.MOTION_LOCKOUT;
                EVENT = AppAnalyticsScreenDw.MOTION_LOCKOUT_FIX_IT;
                break;
            case LOCKOUT_LOCATION:
                SCREEN = AppAnalyticsScreenDw.LOCATION_LOCKOUT;
                EVENT = AppAnalyticsScreenDw.LOCATION_LOCKOUT_FIX_IT;
                break;
            case LOCKOUT_LOCATION_AND_MOTION:
                SCREEN = AppAnalyticsScreenDw.COMBO_LOCKOUT;
                EVENT = AppAnalyticsScreenDw.COMBO_LOCKOUT_FIX_IT;
                break;

            case LOCKOUT_BLUETOOTH:
                SCREEN = AppAnalyticsScreenDw.BLUETOOTH_LOCKOUT;
                EVENT = AppAnalyticsScreenDw.BLUETOOTH_LOCKOUT_FIX_IT;
                break;
        }
        if (SCREEN == null) {
            CLog.e(TAG, "Screen for analytics was null. Should not have happened");
            return;
        }
        analyticsLogger.logAnalytics(SCREEN, pageview);
    }

    /**
     * Picks the fragment to show once the lockout is resolved
     *
     * @return the tag of the fragment to show
     */
    private String selectFragmentToDisplay() {
        // Picks the entry under the top of the back stack. Example: names [A, B,
        // PermissionsLockout] give size 3, and index 1 is "B", which is returned. With
        // [TabFragment, PermissionsLockout], index 0 is TabFragment, so the result is
        // "TabFragment". An empty or single-entry stack also gives "TabFragment".
        int stackSize = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        if (stackSize == 0) {
            return "TabFragment";
        }
        //use the back stack entry below the top one, unless it is the tab or lockout screen
        String lastTag = mActivity.getSupportFragmentManager().getBackStackEntryAt(stackSize - 1).getName();

        String tagToDisplay = null;
        if (stackSize > 1) {
            tagToDisplay = mActivity.getSupportFragmentManager().getBackStackEntryAt(stackSize - 2).getName();
        }
        // A null name on the top entry also falls back to the tab screen. The entry under the top
        // is skipped if it is the tab or this lockout screen, which avoids returning to the
        // lockout itself.
        if (lastTag != null && tagToDisplay != null && !("TabFragment".equalsIgnoreCase(tagToDisplay))
                && !(TAG.equalsIgnoreCase(tagToDisplay))) {
            return tagToDisplay;
        }
        return "TabFragment";
    }

    /**
     * Picks the location lockout details text for the given program variant
     *
     * @param variant the configured program variant
     * @return the id of the String resource to use
     */
    private int selectLocationLockoutDetailResId(String variant) {
        // getProgramDescription passes "neutral", which matches no case and takes the default.
        // mShouldUsePreciseLocationLanguage must already be updated, which setupLockout does
        // before asking for the description.
        switch (variant) {
            case "rewards":
                return mShouldUsePreciseLocationLanguage ? R.string.location_lockout_reward_details_and12
                        : R.string.location_lockout_reward_details;
            case "discount":
                return mShouldUsePreciseLocationLanguage ? R.string.location_lockout_discount_details_and12
                        : R.string.location_lockout_discount_details;
            case "mileage":
                return mShouldUsePreciseLocationLanguage ? R.string.location_lockout_mileage_details_and12
                        : R.string.location_lockout_mileage_details;
            default:
                return mShouldUsePreciseLocationLanguage ? R.string.location_lockout_details_and12
                        : R.string.location_lockout_details;
        }
    }

    /**
     * Highlights the given word and the combo highlight text in the second step of the combo lockout
     *
     * @param tv   The TextView for the 2nd step
     * @param word the word to bold.
     */
    private void comboLockoutStepTwo(TextView tv, String word) {
        // Formats the step text with the combo highlight phrase, then colors and bolds the first
        // occurrence of both word and that phrase. A missing word is logged and skipped.
        String permission = getResources().getString(R.string.combo_highlight_both);

        //Apposite string for combo lockout step 2
        String rawString = getResources().getString(R.string.combo_lockout_step_two_text, permission);

        SpannableString ss = new SpannableString(rawString);

        ArrayList<String> wordsToHighlight = new ArrayList<>(Arrays.asList(word, permission));

        for (String wordToHighlight : wordsToHighlight) {
            int start = rawString.indexOf(wordToHighlight);
            if (start != -1) {
                // Fresh span objects are created for each word because setting the same span
                // instance twice on one SpannableString moves it rather than adding a second
                // range.
                ss.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(mActivity, R.color.dodger_blue)), start, start + wordToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), start, start + wordToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                CLog.e(TAG, "Word to be highlighted not in the parent string");
        }

        tv.setText(ss);
    }

    /**
     * Formats string and displays appropriate XML asset for the Bluetooth lockout.
     */
    private void configureBtLockoutScreen(String appName, String permission,
                                          int descriptionId, ForegroundColorSpan fcs, StyleSpan bss) {
        // The description is formatted with the app name and permission text, and the first
        // occurrence of permission is highlighted. The formatted text must contain permission;
        // otherwise start is -1 and setSpan throws.
        String raw = getResources().getString(descriptionId, appName, permission);
        SpannableString ss = new SpannableString(raw);

        int start = raw.indexOf(permission);
        int end = start + permission.length();

        ss.setSpan(fcs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailsView.setText(ss);
        mTitleView.setText(getString(R.string.bluetooth_lockout_title, appName));
        Group stepsGroup = mFragmentView.findViewById(R.id.steps_group);
        Group stepsGroupPrecise = mFragmentView.findViewById(R.id.steps_group_precise_location);
        // Both step groups are hidden because the Bluetooth fix is turning the adapter on, not
        // walking through settings.
        stepsGroup.setVisibility(View.GONE);
        stepsGroupPrecise.setVisibility(View.GONE);
        // The button asks the system to enable Bluetooth, and no fix event is logged on this path.
        // The resulting state change reaches Subscriber, which re-runs updateLockoutState.
        mFragmentView.findViewById(R.id.fix_button).setOnClickListener(v -> {
            Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivity(btIntent);
        });
    }

    /**
     * Convenience helper to use precise location string in the combo lockout
     *
     * @return the id of the String resource appropriate to use in the app
     */
    private int getComboLockoutLocationRes() {
        return mShouldUsePreciseLocationLanguage
                ? R.string.combo_lockout_location_prefix_and12
                : R.string.combo_lockout_location_prefix;
    }

    /**
     * @param word TextView to bold parts of
     * @param wordResIdBold string resource id to tell what to bold
     */
    private void setWordSpan(TextView word, int stringRes, int wordResIdBold, ForegroundColorSpan fcs, StyleSpan bss) {
        // Formats stringRes with the bold phrase as its only argument and highlights that phrase's
        // first occurrence. For example, step two outside a combo lockout formats lockout_tap with
        // the permissions text. The phrase must appear in the result, or start becomes -1 and
        // setSpan throws.
        String boldText = getResources().getString(wordResIdBold);
        String raw = getResources().getString(stringRes, boldText);
        SpannableString ss = new SpannableString(raw);
        int start = raw.indexOf(boldText);
        int end = start + boldText.length();

        ss.setSpan(fcs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        word.setText(ss);
    }

    /**
     * Updates the views to display the appropriate lockout screen
     */
    private void setupLockout() {
        // One color span and one bold span are shared across the details and step texts. Each is
        // attached to a different SpannableString, so the uses do not displace one another.
        int appColor = androidx.core.content.ContextCompat.getColor(mActivity, R.color.dodger_blue);

        ForegroundColorSpan fcs = new ForegroundColorSpan(appColor);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);

        // Must be computed before getProgramDescription, because selectLocationLockoutDetailResId
        // and getComboLockoutLocationRes read it.
        mShouldUsePreciseLocationLanguage = Utils.shouldDisplayPreciseLocationLanguage(mActivity);

        String appName = getResources().getString(R.string.app_name);
        // Location lockouts highlight the allow-all-the-time text and the others highlight the
        // allow text. The combo details do not use this value.
        String permission = getResources().getString(isLocationLockout() ? R.string.allow_all_time : R.string.permissions_allow);

        int descriptionId = getProgramDescription();

        // The Bluetooth screen is configured entirely by configureBtLockoutScreen and skips the
        // numbered steps below.
        if (isBluetoothLockout()) {
            configureBtLockoutScreen(appName, permission, descriptionId, fcs, bss);
            return;
        }

        mTitleView.setText(getString(R.string.lockout_title));

        Group stepsGroup = mFragmentView.findViewById(R.id.steps_group);
        stepsGroup.setVisibility(View.VISIBLE);


        String raw;
        // Combo details take only the app name as an argument and are shown without highlighting.
        // The single lockouts also take the permission text and highlight it.
        if (isComboLockout()) {
            raw = getResources().getString(descriptionId, appName);
        } else {
            raw = getResources().getString(descriptionId, appName, permission);
        }

        if (!isComboLockout()) {
            SpannableString ss = new SpannableString(raw);
            int start = raw.indexOf(permission);
            int end = start + permission.length();

            ss.setSpan(fcs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(bss, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailsView.setText(ss);
        } else {
            detailsView.setText(raw);
        }

        //Step 1 is the same for both lockouts
        ((TextView) mFragmentView.findViewById(R.id.step_one)).setText(getResources().getString(R.string.activity_lockout_step_one, appName));

        TextView step2 = mFragmentView.findViewById(R.id.step_two);
        String permissions = getResources().getString(R.string.permissions);

        if (!isComboLockout()) {
            setWordSpan(step2, R.string.lockout_tap, R.string.permissions, fcs, bss);
        } else {
            comboLockoutStepTwo(step2, permissions);
        }

        TextView step3 = mFragmentView.findViewById(R.id.step_three);

        // Step three highlights physical activity for motion, the allow-all-the-time text inside
        // the combo location prefix for combo, and location otherwise.
        int step3Res = isMotionLockout() ? R.string.physical_activity :
                isComboLockout() ? R.string.allow_all_time : R.string.location;

        setWordSpan(step3, isComboLockout() ? getComboLockoutLocationRes() : R.string.lockout_tap, step3Res, fcs, bss);

        TextView step4 = mFragmentView.findViewById(R.id.step_four);

        // Step four formats tap for motion, the combo motion prefix for combo, and choose for
        // location. Location highlights the allow-all-the-time text and the others highlight the
        // allow text.
        int step4Res = isMotionLockout() ? R.string.lockout_tap :
                isComboLockout() ? R.string.combo_lockout_motion_prefix :
                        R.string.lockout_choose;
        setWordSpan(step4, step4Res, isLocationLockout() ? R.string.allow_all_time : R.string.permissions_allow, fcs, bss);

        // The extra precise-location steps appear only for a location lockout with
        // precise-location language. configureBtLockoutScreen is where this group is hidden.
        if (isLocationLockout() && mShouldUsePreciseLocationLanguage) {
            Group stepsGroupPrecise = mFragmentView.findViewById(R.id.steps_group_precise_location);
            stepsGroupPrecise.setVisibility(View.VISIBLE);
        }

        // Sends the user to this app's settings and logs the fix event using SCREEN and EVENT,
        // which updateLockoutState set through logScreenAnalytics just before this listener was
        // attached.
        mFragmentView.findViewById(R.id.fix_button).setOnClickListener(v -> {
            launchSettings();
            analyticsLogger.logEvent(SCREEN, EVENT);
        });
    }

    /**
     * Check which permissions (location, motion or Bluetooth) cause the lockout, then configures the lockout screen for it
     */
    private void updateLockoutState() {
        // Every check is queried again here. Example: location missing while motion is granted
        // gives LOCKOUT_LOCATION. If each single check now passes even though the combined check
        // failed, the method navigates away just as when everything is granted.
        if (!allPermissionsGranted()) {
            if (!PermissionUtils.hasFullLocationPermissions(mActivity) &&
                    !PermissionUtils.hasUserActivityPermissions(mActivity)) {
                lockoutType = LOCKOUT_LOCATION_AND_MOTION;
            } else if (!PermissionUtils.hasFullLocationPermissions(mActivity)) {
                lockoutType = LOCKOUT_LOCATION;
            } else if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {
                lockoutType = LOCKOUT_MOTION;
            } else if (mActivity.shouldShowBluetoothLockout()) {
                lockoutType = LOCKOUT_BLUETOOTH;
            } else {
                mActivity.showFragment(selectFragmentToDisplay());
                return;
            }
            // The pageview is logged before the views are set up, and this call also stores the
            // SCREEN and EVENT the fix button will use.
            logScreenAnalytics(true);
            setupLockout();
        } else {
            mActivity.showFragment(selectFragmentToDisplay());
        }
    }

    /**
     * @return true if location and motion permissions are granted and no Bluetooth lockout is needed
     */
    private boolean allPermissionsGranted() {
        // Both permissions must be granted and the activity must not want a Bluetooth lockout.
        return PermissionUtils.hasFullLocationPermissions(mActivity) &&
                PermissionUtils.hasUserActivityPermissions(mActivity) && !mActivity.shouldShowBluetoothLockout();
    }

    private class Subscriber {
        public Subscriber() {
        }

        @Subscribe
        public void onBluetoothStateChanged(Device.BluetoothState state) {
            CLog.v(PermissionLockoutFragment.TAG, "onBluetoothStateChanged " + state);
            // Only a Bluetooth lockout is re-evaluated here, and only once the activity stops
            // asking for it. Permission lockouts are refreshed on the next onResume instead.
            if (isBluetoothLockout() && isPermissionGranted()) {
                updateLockoutState();
            }
        }
    }
}
