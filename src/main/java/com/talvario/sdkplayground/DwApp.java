/*
 * Application subclass that maps fragment names to this app's overrides, supplies DwService and
 * SdkPgNotificationHelper, and loads dynamic configuration on every onStart. The configuration is
 * JSON in a string resource, parsed with GroupManager's Gson into a DWConfig whose containers are
 * each posted to the shared client config manager. mPreviousDynamicConfigJson keeps the last text
 * handled so a later start can skip the work.
 */
package com.talvario.sdkplayground;

import android.content.Context;
import android.os.Bundle;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.cards.new_reward.NewRewardFragment;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.configuration.ConfigurableContainer;
import com.talvario.drivewell.types.configuration.DWConfig;
import com.talvario.sdk.NotificationHelper;

public class DwApp extends com.talvario.drivewell.app.DwApp {
    public String mPreviousDynamicConfigJson =null;

    /**
     * A null return means no override, which covers VehiclesFragment and any unknown name; the
     * vehicle detail screen depends on whether the configuration marks a fleet user.
     */
    @Override
    public DwFragment getNewOverrideFragment(String fragmentName) {
        if (fragmentName.equals("AddVehicleFragment")) {
            return new AddVehicleFragment();
        } else if (fragmentName.equals("EditProfileFragment")) {
            return new EditProfileFragment();
        } else if (fragmentName.equals("MoreFragment")) {
            return new com.talvario.sdkplayground.MoreFragment();
        } else if (fragmentName.equals("RegistrationFragment")) {
            return RegistrationFragment.newInstance();
        } else if (fragmentName.equals(VehicleDetailFragment.TAG)) {
            if (getModel().getConfiguration().isFleetUser()) {
                return new FleetVehicleDetailFragment();
            } else {
                return new VehicleDetailFragment();
            }
        } else if (fragmentName.equals(LinkTagScanFragment.TAG)) {
            return new LinkTagScanFragment();
        } else if (fragmentName.equals("VehiclesFragment")) {
            // no override
        } else if (fragmentName.equals("DashboardFragment")) {
            return DashboardFragment.newInstance();
        } else if (fragmentName.equals("RewardsFragment")) {
            return new NewRewardFragment();
        } else if (fragmentName.equals("SettingsFragment")) {
            return SdkPgSettingsFragment.newInstance();
        }
        return null;
    }

    @Override
    public Class getServiceClass() {
        return DwService.class;
    }

    @Override
    public NotificationHelper getNotificationHelper(Context ctx) {
        return new SdkPgNotificationHelper(ctx);
    }

    @Override
    public void loadDynamicConfigAndNotifyObservers() {
        String rtcm = getString(R.string.dynamic_config_default_spec);
        // The check compares references, so it skips only when the resource returns the same
        // String instance as last time.
        if( rtcm != mPreviousDynamicConfigJson) {
            // Null or blank text posts nothing but is still recorded as the previous value.
            if(rtcm != null && rtcm.trim().length() > 0 ) {
                DWConfig config = GroupManager.getGson().fromJson(rtcm, DWConfig.class);
                for (ConfigurableContainer cfg : config.getConfigs()) {
                    DwApplication.mClientConfigManager.postConfig(cfg);
                }
            }
            mPreviousDynamicConfigJson = rtcm;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The base onStart runs first, then configuration is reloaded on each start.
        loadDynamicConfigAndNotifyObservers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
