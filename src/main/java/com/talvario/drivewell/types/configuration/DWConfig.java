package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Dynamic client config spec (JSON); each present section is posted on its own.
 */
public class DWConfig {
    @SerializedName("app_config")
    public AppConfig appConfig;

    @SerializedName("more_menu")
    public MoreMenuConfig moreMenuConfig;

    public List<ConfigurableContainer> getConfigs() {
        List<ConfigurableContainer> configs = new ArrayList<>();
        if (appConfig != null) {
            configs.add(appConfig);
        }
        if (moreMenuConfig != null) {
            configs.add(moreMenuConfig);
        }
        return configs;
    }
}
