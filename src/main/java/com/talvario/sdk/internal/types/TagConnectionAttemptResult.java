package com.talvario.sdk.internal.types;

import android.os.SystemClock;

/** Timings of one connection attempt to a tag, pushed to the filter engine. */
public class TagConnectionAttemptResult {
    public String tagMacAddress;
    public long startMs;
    public long servicesDiscoveredMs;
    public long initializedMs;
    public long connectedMs;
    public boolean failed;

    public void startConnection(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
        startMs = SystemClock.elapsedRealtime();
        servicesDiscoveredMs = 0;
        initializedMs = 0;
        connectedMs = 0;
        failed = false;
    }

    public void onServicesDiscovered() {
        servicesDiscoveredMs = SystemClock.elapsedRealtime();
    }

    public void onInitialized() {
        initializedMs = SystemClock.elapsedRealtime();
    }

    public void onConnected() {
        connectedMs = SystemClock.elapsedRealtime();
    }

    public void onFailure() {
        failed = true;
    }

    /** Milliseconds since the tag became connected, or 0 if it never did. */
    public long getConnectionDuration() {
        return connectedMs == 0 ? 0 : SystemClock.elapsedRealtime() - connectedMs;
    }

    public boolean isSuccess() {
        return connectedMs != 0 && !failed;
    }

    @Override
    public String toString() {
        return "TagConnectionAttemptResult{mac=" + tagMacAddress + ", start=" + startMs + ", discovered="
                + servicesDiscoveredMs + ", initialized=" + initializedMs + ", connected=" + connectedMs
                + ", failed=" + failed + '}';
    }
}
