package com.talvario.sdk.types;

/**
 * Options of the app model: the listener told about telematics service changes (may be null).
 */
public class ModelConfiguration {
    private final TelematicsServiceListener listener;

    public ModelConfiguration() {
        this(null);
    }

    public ModelConfiguration(TelematicsServiceListener listener) {
        this.listener = listener;
    }

    public TelematicsServiceListener getListener() {
        return listener;
    }
}
