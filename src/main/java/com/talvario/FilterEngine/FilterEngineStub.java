/*
 * Implements FilterEngineIF with no engine behind it. Lifecycle, configuration and data-push calls
 * do nothing and report 0, and history and server-time queries return empty or zero values. Only
 * the clock methods and closeFile produce varying results: the clocks read SystemClock's
 * since-boot nanosecond counter, and closeFile draws on a counter seeded at construction.
 */
package com.talvario.FilterEngine;

import android.os.SystemClock;

import app.text.TextHelper;

import java.util.List;

public class FilterEngineStub implements FilterEngineIF {

    /**
     * Integer division truncates: 5,000,123,456 ns gives 5,000,123 µs, and getClock divides again
     * to get 5,000 ms.
     */
    public static long elapsedMicros() {
        return SystemClock.elapsedRealtimeNanos()/ 1000;
    }


    /**
     * The field initializer setting 0 runs before this body, so the thread CPU time read here is
     * the counter's real starting value.
     */
    public FilterEngineStub() {
        fileCounter = SystemClock.currentThreadTimeMillis();
    }

    @Override
    public long getClock() {
        return elapsedMicros()/1000;
    }

    @Override
    public long getClockInMicros() {
        return elapsedMicros();
    }

    @Override
    public int initialize(String initDir, String loggingDir, int logLevel, boolean debugging) {
        return 0;
    }

    @Override
    public int shutdownEngine() {
        return 0;
    }

    @Override
    public int configure(boolean andQevents, boolean dbgMode, boolean disableTT, boolean onWiFi, boolean battSaverOn, String httpRay, int parkedLevel, String smoothFactor) {
        return 0;
    }

    @Override
    public int setRate(int rate) {
        return 0;
    }

    @Override
    public int pushEvent(int eventCode, long timestamp, float speed) {
        return 0;
    }

    @Override
    public int pushLoc(double latitude, double longitude, float speed, float hdop, float bearing, float alt, long timestamp, boolean highFreqLoc) {
        return 0;
    }

    @Override
    public String updateTicksHistory(int tripLen) {
        return "";
    }

    @Override
    public String retrieveTicksHistory(int tripLen) {
        return "";
    }

    @Override
    public String retrieveTicksHistory(int tripLen, int maxStaleMillis) {
        return "";
    }

    @Override
    public int tagDisconnected() {
        return 0;
    }

    @Override
    public void setTagBatteryLevel(float level) {
    }

    @Override
    public void pushRawTagPacket(byte[] rawPacket, String source) {

    }

    @Override
    public int pushRawTagStatus(byte[] rawStatus) {
        return 0;
    }

    @Override
    public void flagTagSeriesBreak() {

    }

    @Override
    public int setListeners(DuplicateListener dupListener, EngineEventListener evtListener) {
        return 0;
    }

    @Override
    public int pushJSON(String jsonText, String source) {
        return 0;
    }

    @Override
    public int pushJSONWithRedirect(String jsonText, String source, int redirect) {
        return 0;
    }

    @Override
    public int pushLocationAsJSON(String locText, boolean useMessageTime) {
        return 0;
    }

    @Override
    public int pushJSONListEntry(String eventRecord, String tripInfo) {
        return 0;
    }

    @Override
    public int pushJSONListEntryWithRedirect(String eventRecord, String tripInfo, int redirect) {
        return 0;
    }

    @Override
    public int pushJSONList(String eventRecord, List<String> tripInfoRecords) {
        // Each entry goes to pushJSONListEntry and its result is dropped. An empty list returns 0
        // at once, and a null list throws NullPointerException.
        for(String trip:  tripInfoRecords) {
            pushJSONListEntry(eventRecord, trip);
        }
        return 0;
    }

    @Override
    public int pushJSONListWithRedirect(String eventRecord, List<String> tripInfoRecords, int redirect) {
        // Works like pushJSONList, passing the same redirect to every entry.
        for(String trip:  tripInfoRecords) {
            pushJSONListEntryWithRedirect(eventRecord, trip, redirect);
        }
        return 0;
    }

    @Override
    public void pushServerTimestamp(long servtimeMicros) {

    }

    @Override
    public long servtimeMicros() {
        return 0;
    }

    @Override
    public boolean servtimeReady() {
        // Always false, and servtimeMicros stays 0, since pushServerTimestamp keeps nothing.
        return false;
    }

    @Override
    public String getTagStatusJson() {
        return "Status JSON here";
    }

    @Override
    public void JNItest(int arg) {

    }


    public long fileCounter = 0;

    @Override
    public  String closeFile() {
        StringBuilder sb = new StringBuilder();
        // Passes the current counter to TextHelper.appendLongString with an empty builder and then
        // increments it, so successive calls pass consecutive values.
        return TextHelper.appendLongString(sb, fileCounter++, "");
    }
}
