/*
 * Process-wide holder for optional TrustKit certificate pinning on OkHttp client builders. The
 * first call to get(Context, boolean) creates the single instance. Later calls return that
 * instance unchanged, whatever isTesting they pass.
 */
package com.talvario.sdk;

import android.content.Context;

import okhttp3.OkHttpClient;

public class TrustKitManager {

    private final static String TAG = "TrustKitManager";

    public static TrustKitManager instance;

    /** Applies TrustKit certificate pinning to HTTP clients; null when TrustKit is disabled or not present.
    */
    public final OkHttpConfigurer pinner;

    /**
     * Never creates the instance, so it throws until get(Context, boolean) has run once.
     */
    public synchronized static TrustKitManager get() {
        if (instance == null) {
            throw new IllegalArgumentException(
                    "TrustKitManager: must use get(Context) at least once before using this method");
        }

        return instance;
    }

    public synchronized static TrustKitManager get(Context context,boolean isTesting) {
        if (instance == null) {
            instance = new TrustKitManager(context, isTesting);
        }
        return instance;
    }

    public TrustKitManager(Context context, boolean isTesting) {
        // Testing mode skips the class probe entirely and leaves pinner null.
        if (isTesting) {
            CLog.i(TAG, null, "TrustKit disabled for testing", null);
            pinner = null;
        } else {
            OkHttpConfigurer pinner = null;
            try {
                // TrustKit is only used when its classes are present
                Class.forName("com.datatheorem.android.trustkit.TrustKit");
                // Reached only when the TrustKit class loads. If the class is absent, the catch
                // leaves pinner null and HTTP builders pass through unchanged.
                pinner = new OkHttpConfigurer(context);
                CLog.i(TAG, null, "Using TrustKit", null);
            } catch (ClassNotFoundException e) {
                CLog.i(TAG, null, "Not using TrustKit", null);
            }
            this.pinner = pinner;
        }
    }

    /**
     * Returns the builder as configured by the pinner, or the same builder untouched when pinning
     * is off, so callers can chain on the result either way.
     */
    public OkHttpClient.Builder addSslSocketFactory(OkHttpClient.Builder okHttpClientBuilder) {
        if (pinner != null) {
            CLog.v(TAG, "addSslSocketFactory: applying");
            return pinner.configure(okHttpClientBuilder);
        }
        CLog.v(TAG, "addSslSocketFactory: skipped");
        return okHttpClientBuilder;
    }
}
