package com.talvario.FilterEngine;

/** Callbacks from the native filter engine; each returns 0 when handled. */
public interface EngineEventListener {
    int onEngineEvent(int engineEventType, int engineErrorCode);

    int onPhoneImpactEvent(String result);

    int onTagImpactEvent(String json);
}
