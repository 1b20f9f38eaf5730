package com.talvario.sdk.types;

/**
 * Extra detail of an app server error ("error_info"); carries nothing the app reads.
 */
public class AppServerErrorInfo {
    public AppServerErrorInfo() {
    }
}
