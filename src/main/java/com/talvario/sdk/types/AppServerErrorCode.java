package com.talvario.sdk.types;

/**
 * errorCode of an app server error body. Read with AppServerErrorCodeDeserializer.
 */
public enum AppServerErrorCode {
    NOT_AUTHORIZED,
    RESULTS_NOT_FOUND,
    INTERNAL_ERROR
}
