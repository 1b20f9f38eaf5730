package com.talvario.sdk.cms;

public final class VeracodeKt {

    /**
     * A null input returns null. Otherwise each '\n' and then each '\r' is replaced by '_'.
     */
    public static final String stripCrlf(String str) {
        return str == null ? null : str.replace('\n', '_').replace('\r', '_');
    }

}
