package com.talvario.sdk.internal.types;

import android.annotation.SuppressLint;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Snapshot of the phone's carrier, Wi-Fi and active networks. */
public class NetworkEnvironment {
    public String networkOperator;
    public String networkOperatorName;
    public String networkCountryIso;
    public String simOperator;
    public String simCountryIso;
    public Boolean networkRoaming;
    public Integer wifiState;
    public Boolean wifiConnected;
    public final List<NetworkState> networks = new ArrayList<>();

    /** Transports and capabilities of one network. */
    public static class NetworkState {
        public final boolean cellular;
        public final boolean wifi;
        public final boolean vpn;
        public final boolean internet;
        public final boolean validated;
        public final boolean notMetered;

        public NetworkState(NetworkCapabilities c) {
            cellular = c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            wifi = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            vpn = c.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            internet = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            validated = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            notMetered = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NetworkState)) return false;
            NetworkState s = (NetworkState) o;
            return cellular == s.cellular && wifi == s.wifi && vpn == s.vpn && internet == s.internet
                    && validated == s.validated && notMetered == s.notMetered;
        }

        @Override
        public int hashCode() {
            return Objects.hash(cellular, wifi, vpn, internet, validated, notMetered);
        }

        @Override
        public String toString() {
            return "{cell=" + cellular + ", wifi=" + wifi + ", vpn=" + vpn + ", internet=" + internet
                    + ", validated=" + validated + ", notMetered=" + notMetered + '}';
        }
    }

    @SuppressLint("MissingPermission")
    public static NetworkEnvironment getInstance(TelephonyManager tm, WifiManager wm, Map<Network, NetworkCapabilities> capabilities) {
        NetworkEnvironment env = new NetworkEnvironment();
        if (tm != null) {
            env.networkOperator = tm.getNetworkOperator();
            env.networkOperatorName = tm.getNetworkOperatorName();
            env.networkCountryIso = tm.getNetworkCountryIso();
            env.simOperator = tm.getSimOperator();
            env.simCountryIso = tm.getSimCountryIso();
            env.networkRoaming = tm.isNetworkRoaming();
        }
        if (wm != null) {
            try {
                env.wifiState = wm.getWifiState();
                WifiInfo info = wm.getConnectionInfo();
                env.wifiConnected = info != null && info.getNetworkId() != -1;
            } catch (SecurityException e) {
                // no Wi-Fi state permission
            }
        }
        if (capabilities != null) {
            for (NetworkCapabilities c : capabilities.values()) {
                if (c != null) {
                    env.networks.add(new NetworkState(c));
                }
            }
        }
        return env;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkEnvironment)) return false;
        NetworkEnvironment e = (NetworkEnvironment) o;
        return Objects.equals(networkOperator, e.networkOperator)
                && Objects.equals(networkOperatorName, e.networkOperatorName)
                && Objects.equals(networkCountryIso, e.networkCountryIso)
                && Objects.equals(simOperator, e.simOperator)
                && Objects.equals(simCountryIso, e.simCountryIso)
                && Objects.equals(networkRoaming, e.networkRoaming)
                && Objects.equals(wifiState, e.wifiState)
                && Objects.equals(wifiConnected, e.wifiConnected)
                && networks.equals(e.networks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkOperator, networkOperatorName, networkCountryIso, simOperator, simCountryIso,
                networkRoaming, wifiState, wifiConnected, networks);
    }

    @Override
    public String toString() {
        return "NetworkEnvironment{operator=" + networkOperator + ", operatorName=" + networkOperatorName
                + ", country=" + networkCountryIso + ", sim=" + simOperator + ", simCountry=" + simCountryIso
                + ", roaming=" + networkRoaming + ", wifiState=" + wifiState + ", wifiConnected=" + wifiConnected
                + ", networks=" + networks + '}';
    }
}
