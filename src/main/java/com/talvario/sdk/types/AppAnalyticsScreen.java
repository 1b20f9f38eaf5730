package com.talvario.sdk.types;

/**
 * A screen or event category for app analytics.
 */
public interface AppAnalyticsScreen {
    String getCategory();
}
