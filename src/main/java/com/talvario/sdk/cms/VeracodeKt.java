package com.talvario.sdk.cms;

import i.j.e_2;

public final class VeracodeKt {

    /**
     * A null input returns null. Otherwise '\n' and then '\r' are each passed to e_2.a together
     * with '_'.
     */
    public static final String stripCrlf(String str) {
        return str == null ? null : e_2.a(e_2.a(str, '\n', '_', false, 4), '\r', '_', false, 4);
    }

}
