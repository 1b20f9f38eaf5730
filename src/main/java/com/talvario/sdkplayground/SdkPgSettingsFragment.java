/*
 * Settings screen that keeps the base About section but rewrites its version text.
 */
package com.talvario.sdkplayground;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.SettingsFragment;
import com.talvario.sdk.CLog;

public class SdkPgSettingsFragment extends SettingsFragment {

    public static SdkPgSettingsFragment newInstance() {
        SdkPgSettingsFragment fragment = new SdkPgSettingsFragment();
        CLog.v("SettingsFragment", "SdkPg SettingsFragment newInstance");
        return fragment;
    }

    @Override
    public void fillAbout() {
        super.fillAbout();
        String version = mConfig.getAppVersion();
        version = version.replace("sdkplayground", "triptester");
        setTextView(R.id.aboutVersionValue, version);
    }
}
