package com.talvario.FilterEngine;

import java.util.List;

/** JNI binding of the native filter engine; Fe loads the "filterengine" library before use. */
public class FilterEngine implements FilterEngineIF {

    @Override
    public native long getClock();

    @Override
    public native long getClockInMicros();

    @Override
    public native int initialize(String initDir, String loggingDir, int logLevel, boolean debugging);

    @Override
    public native int shutdownEngine();

    @Override
    public native int configure(boolean andQevents, boolean dbgMode, boolean disableTT, boolean onWiFi, boolean battSaverOn, String httpRay, int parkedLevel, String smoothFactor);

    @Override
    public native int setRate(int rate);

    @Override
    public native int pushEvent(int eventCode, long timestamp, float speed);

    @Override
    public native int pushLoc(double latitude, double longitude, float speed, float hdop, float bearing, float alt, long timestamp, boolean highFreqLoc);

    @Override
    public native String updateTicksHistory(int tripLen);

    @Override
    public native String retrieveTicksHistory(int tripLen);

    @Override
    public native String retrieveTicksHistory(int tripLen, int maxStaleMillis);

    @Override
    public native int tagDisconnected();

    @Override
    public native void setTagBatteryLevel(float level);

    @Override
    public native void pushRawTagPacket(byte[] rawPacket, String source);

    @Override
    public native int pushRawTagStatus(byte[] rawStatus);

    @Override
    public native void flagTagSeriesBreak();

    @Override
    public native int setListeners(DuplicateListener dupListener, EngineEventListener evtListener);

    @Override
    public native int pushJSON(String jsonText, String source);

    @Override
    public native int pushJSONWithRedirect(String jsonText, String source, int redirect);

    @Override
    public native int pushLocationAsJSON(String locText, boolean useMessageTime);

    @Override
    public native int pushJSONListEntry(String eventRecord, String tripInfo);

    @Override
    public native int pushJSONListEntryWithRedirect(String eventRecord, String tripInfo, int redirect);

    @Override
    public native int pushJSONList(String eventRecord, List<String> tripInfoRecords);

    @Override
    public native int pushJSONListWithRedirect(String eventRecord, List<String> tripInfoRecords, int redirect);

    @Override
    public native void pushServerTimestamp(long servtimeMicros);

    @Override
    public native long servtimeMicros();

    @Override
    public native boolean servtimeReady();

    @Override
    public native String getTagStatusJson();

    @Override
    public native void JNItest(int arg);

    @Override
    public native String closeFile();
}
