package com.talvario.sdk.internal.types;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The strongest access points of a Wi-Fi scan, at most maxAPs of them. */
public class WiFiScanList {
    public final String connectedBssid;
    public final List<AccessPoint> accessPoints = new ArrayList<>();

    /** One access point of the scan. */
    public static class AccessPoint {
        public final String bssid;
        public final String ssid;
        public final int level;
        public final int frequency;

        public AccessPoint(ScanResult r) {
            bssid = r.BSSID;
            ssid = r.SSID;
            level = r.level;
            frequency = r.frequency;
        }
    }

    public WiFiScanList(List<ScanResult> scanResults, WifiInfo connectionInfo, int maxAPs) {
        connectedBssid = connectionInfo == null ? null : connectionInfo.getBSSID();
        if (scanResults != null) {
            List<ScanResult> sorted = new ArrayList<>(scanResults);
            Collections.sort(sorted, (a, b) -> Integer.compare(b.level, a.level));
            for (int i = 0; i < sorted.size() && i < maxAPs; i++) {
                accessPoints.add(new AccessPoint(sorted.get(i)));
            }
        }
    }

    @Override
    public String toString() {
        return "WiFiScanList{connected=" + connectedBssid + ", count=" + accessPoints.size() + '}';
    }
}
