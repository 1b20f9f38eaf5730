package com.talvario.drivewell.app.configuration;

/**
 * Kinds of client config: the company config (known before login) and the config of the signed-in
 * user. Each has its own endpoint.
 */
public enum ConfigType {
    REMOTE_COMPANY_CONFIG("/mobile/v3/get_mobile_config"),
    USER_CONFIG("/mobile/v3/get_user_mobile_config");

    public final String path;

    ConfigType(String path) {
        this.path = path;
    }
}
