package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Switch;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;

/**
 * Settings: distance units, trip result notifications, the About section and logout.
 */
public class SettingsFragment extends DwFragment {
    public static final String TAG = "SettingsFragment";

    public static DwFragment newInstance() {
        CLog.v(TAG, "SettingsFragment newInstance");
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.screen_settings;
        mTitleResId = R.string.menu_settings;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Switch miles = mFragmentView.findViewById(R.id.settings_miles_switch);
        miles.setChecked(mActivity.isMilesPreferred());
        miles.setOnCheckedChangeListener((b, checked) -> mActivity.setShowMilesPreference(checked));

        Switch notify = mFragmentView.findViewById(R.id.settings_notify_results_switch);
        notify.setChecked(mModel.getDeviceSettingsManager().isNotifyOnNewResults());
        notify.setOnCheckedChangeListener((b, checked) -> mModel.getDeviceSettingsManager().setNotifyOnNewResults(checked));

        mFragmentView.findViewById(R.id.settings_logout_button).setOnClickListener(v -> confirmLogout());
        fillAbout();
    }

    public void fillAbout() {
        setTextView(R.id.aboutVersionValue, mConfig.getAppVersion());
        setTextView(R.id.aboutDeviceIdValue, mConfig.getDeviceID());
    }

    public void confirmLogout() {
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.settings_logout_confirm)
                .setPositiveButton(R.string.settings_logout, (d, i) -> logout())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Deauthorizes the device; the auth change then takes the app back to the welcome screen. */
    public void logout() {
        mUserManager.deauthorize(new OnNextObserver<DeauthorizeDeviceResponse>() {
            @Override
            public void onNext(DeauthorizeDeviceResponse response) {
                CLog.i(TAG, null, "logged out", null);
            }
        });
    }
}
