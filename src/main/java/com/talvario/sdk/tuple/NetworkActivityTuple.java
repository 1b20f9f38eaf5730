package com.talvario.sdk.tuple;

import android.net.TrafficStats;
import android.os.Process;

/** Bytes this app has sent and received since boot. */
public class NetworkActivityTuple {
    public final long rxBytes;
    public final long txBytes;

    public NetworkActivityTuple(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    /** Null when the device does not count traffic per app. */
    public static NetworkActivityTuple getTuple() {
        int uid = Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return null;
        }
        return new NetworkActivityTuple(rx, tx);
    }

    @Override
    public String toString() {
        return "NetworkActivityTuple{rx=" + rxBytes + ", tx=" + txBytes + '}';
    }
}
