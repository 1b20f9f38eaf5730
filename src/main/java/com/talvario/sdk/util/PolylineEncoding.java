package com.talvario.sdk.util;

import com.talvario.sdk.types.LatLng;

import java.util.List;

/** Encodes a path in the encoded polyline format used by map URLs. */
public class PolylineEncoding {
    public static String encode(List<LatLng> path) {
        long lastLat = 0;
        long lastLng = 0;
        StringBuilder sb = new StringBuilder();
        for (LatLng point : path) {
            long lat = Math.round(point.lat * 1e5);
            long lng = Math.round(point.lng * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
