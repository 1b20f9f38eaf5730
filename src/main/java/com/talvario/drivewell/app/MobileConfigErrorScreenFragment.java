package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.ConfigType;

/**
 * Shown when the company configuration could not be fetched; retry fetches it again and goes on
 * to the welcome screen once it is active.
 */
public class MobileConfigErrorScreenFragment extends DwRxFragment {

    public MobileConfigErrorScreenFragment() {
        mLayoutResId = R.layout.screen_config_error;
    }

    @Override
    public void configureUI() {
        mFragmentView.findViewById(R.id.screen_config_retry).setOnClickListener(v ->
                addScreenDisposable(DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG)
                        .fetchConfiguration(configuration -> {
                            DwApplication.mClientConfigManager.setActiveConfiguration(configuration);
                            mActivity.showFragment("WelcomeFragment");
                        }, t -> errorAcknowledgeDialog(t, R.string.config_error_notification))));
    }
}
