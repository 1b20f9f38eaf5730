/*
 * Sets up TrustKit certificate pinning from the app's network security configuration and applies
 * it to an OkHttp client builder, with redirects turned off.
 */
package com.talvario.sdk;

import android.content.Context;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.OkHttp3Helper;

import okhttp3.OkHttpClient;

public class OkHttpConfigurer {
    public OkHttpConfigurer(Context context) {
        TrustKit.initializeWithNetworkSecurityConfiguration(context);
    }

    /**
     * Relies on the constructor having initialized TrustKit. It changes the given builder and
     * returns that same builder.
     */
    public OkHttpClient.Builder configure(OkHttpClient.Builder toConfigure) {
        toConfigure.sslSocketFactory(OkHttp3Helper.getSSLSocketFactory(), OkHttp3Helper.getTrustManager());
        toConfigure.addInterceptor(OkHttp3Helper.getPinningInterceptor());
        toConfigure.followRedirects(false);
        toConfigure.followSslRedirects(false);
        return toConfigure;
    }
}
