package com.talvario.sdk;

/**
 * Base of the trip detectors that TelematicsManager switches on and off by drive detector type:
 * the phone-only stop detector is made active, the tag controller gets scanning enabled.
 */
public abstract class TagControllerBase {
    private volatile boolean enabled = false;

    public TagControllerBase() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActive(boolean active) {
        if (enabled != active) {
            CLog.v(getClass().getSimpleName(), "setActive " + active);
        }
        enabled = active;
    }

    public void setScanEnabled(boolean scanEnabled) {
        setActive(scanEnabled);
    }
}
