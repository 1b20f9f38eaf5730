package com.talvario.drivewell.util;

import com.talvario.sdk.types.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP helpers for calls that need the response headers rather than the body.
 */
public class NetworkingUtils {
    public static final int TIMEOUT_MS = 15000;

    /**
     * GETs the app-server path with the standard X-Cmt headers and returns the response headers.
     */
    public static Map<String, List<String>> retrieveResponseHeadersOfGetCall(String path, Configuration cfg) throws IOException {
        String base = cfg.getEndpoint();
        if (base.endsWith("/") && path.startsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("X-Cmt-Api-Key", cfg.getApiKey());
            connection.setRequestProperty("X-Cmt-Deviceid", cfg.getDeviceID());
            connection.setRequestProperty("X-Cmt-Version", String.valueOf(cfg.getAppVersion()));
            connection.getResponseCode();
            // header names are case-insensitive: hand them on in their canonical form (X-Cmt-Timestamp)
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                headers.put(canonical(e.getKey()), e.getValue());
            }
            InputStream in = connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            return headers;
        } finally {
            connection.disconnect();
        }
    }

    private static String canonical(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = true;
        for (char c : name.toCharArray()) {
            sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            upper = c == '-';
        }
        return sb.toString();
    }
}
