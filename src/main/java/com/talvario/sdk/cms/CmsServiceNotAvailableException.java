package com.talvario.sdk.cms;

/** Neither Google nor Huawei mobile services can be used. */
public class CmsServiceNotAvailableException extends Exception {
    public CmsServiceNotAvailableException(String message) {
        super(message);
    }
}
