package com.talvario.drivewell.types;

/**
 * Features whose look depends on the company branding; each maps to a remote config key.
 */
public enum BrandingFeatures {
    BRANDING("branding");

    public final String configKey;

    BrandingFeatures(String configKey) {
        this.configKey = configKey;
    }
}
