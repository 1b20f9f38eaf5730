package com.talvario.FilterEngine;

import java.util.List;

/** The native filter engine that turns sensor, location and tag data into trip data. */
public interface FilterEngineIF {
    long getClock();

    long getClockInMicros();

    int initialize(String initDir, String loggingDir, int logLevel, boolean debugging);

    int shutdownEngine();

    int configure(boolean andQevents, boolean dbgMode, boolean disableTT, boolean onWiFi, boolean battSaverOn, String httpRay, int parkedLevel, String smoothFactor);

    int setRate(int rate);

    int pushEvent(int eventCode, long timestamp, float speed);

    int pushLoc(double latitude, double longitude, float speed, float hdop, float bearing, float alt, long timestamp, boolean highFreqLoc);

    String updateTicksHistory(int tripLen);

    String retrieveTicksHistory(int tripLen);

    String retrieveTicksHistory(int tripLen, int maxStaleMillis);

    int tagDisconnected();

    void setTagBatteryLevel(float level);

    void pushRawTagPacket(byte[] rawPacket, String source);

    int pushRawTagStatus(byte[] rawStatus);

    void flagTagSeriesBreak();

    int setListeners(DuplicateListener dupListener, EngineEventListener evtListener);

    int pushJSON(String jsonText, String source);

    int pushJSONWithRedirect(String jsonText, String source, int redirect);

    int pushLocationAsJSON(String locText, boolean useMessageTime);

    int pushJSONListEntry(String eventRecord, String tripInfo);

    int pushJSONListEntryWithRedirect(String eventRecord, String tripInfo, int redirect);

    int pushJSONList(String eventRecord, List<String> tripInfoRecords);

    int pushJSONListWithRedirect(String eventRecord, List<String> tripInfoRecords, int redirect);

    void pushServerTimestamp(long servtimeMicros);

    long servtimeMicros();

    boolean servtimeReady();

    String getTagStatusJson();

    void JNItest(int arg);

    String closeFile();
}
