package com.talvario.sdk.types;

import android.content.ComponentName;

import java.util.Set;

/**
 * What the app gives the SDK service: API key, server endpoint, release mode, the components
 * the SDK starts, and the countries where recording is allowed (null for all).
 */
public class ServiceConfiguration {
    /** When true, raw HTTP requests and responses are logged. */
    public static boolean LOG_RAW_HTTP = false;

    private final String cmtApiKey;
    private final String endpoint;
    private final boolean releaseMode;
    private final ComponentName tripRecordingService;
    private final ComponentName anomalyReceiver;
    private final Set<String> validCountries;

    public ServiceConfiguration(String cmtApiKey, String endpoint, boolean releaseMode,
                                ComponentName tripRecordingService, ComponentName anomalyReceiver,
                                Set<String> validCountries) {
        this.cmtApiKey = cmtApiKey;
        this.endpoint = endpoint;
        this.releaseMode = releaseMode;
        this.tripRecordingService = tripRecordingService;
        this.anomalyReceiver = anomalyReceiver;
        this.validCountries = validCountries;
    }

    public String getCmtApiKey() {
        return cmtApiKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean isReleaseMode() {
        return releaseMode;
    }

    public ComponentName getTripRecordingService() {
        return tripRecordingService;
    }

    public ComponentName getAnomalyReceiver() {
        return anomalyReceiver;
    }

    public Set<String> getValidCountries() {
        return validCountries;
    }

    @Override
    public String toString() {
        return "ServiceConfiguration[endpoint=" + endpoint + " release=" + releaseMode + " service="
                + tripRecordingService + " receiver=" + anomalyReceiver + " countries=" + validCountries + "]";
    }
}
