package com.talvario.sdk.types;

import java.util.Date;

/**
 * Temporary AWS credentials from the app server, used for uploads. The current tokens are kept
 * in memory; set(null) drops them so the next upload fetches new ones.
 */
public class AwsTokens extends AppServerResponse {
    public String accessKey;
    public String secretKey;
    public String sessionToken;
    public Date expiration;

    private static AwsTokens current;

    public static synchronized AwsTokens get() {
        return current;
    }

    public static synchronized void set(AwsTokens tokens) {
        current = tokens;
    }

    @Override
    public String toString() {
        return "AwsTokens[expiration=" + expiration + "]";
    }
}
