package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network state queries: connectivity, roaming and the connected Wi-Fi access point.
 */
@SuppressLint("StaticFieldLeak")
public class ConnectionManager {
    private static ConnectionManager instance;
    public final Context context;

    public ConnectionManager(Context context) {
        this.context = context;
    }

    public static synchronized ConnectionManager get(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new ConnectionManager(app != null ? app : context);
        }
        return instance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when the active network is connected. */
    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when any network is connected or connecting. */
    public boolean isAnyNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public boolean isRoaming() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }

    public boolean isWiFiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The BSSID of the connected access point, or null when not on Wi-Fi. */
    public String getWiFiBssid() {
        if (!isWiFiConnected()) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        String bssid = wifiInfo.getBSSID();
        // reported when location permission is missing
        return "02:00:00:00:00:00".equals(bssid) ? null : bssid;
    }
}
