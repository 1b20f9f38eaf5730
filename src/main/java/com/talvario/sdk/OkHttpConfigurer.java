package com.talvario.sdk;

import android.content.Context;

import d.c.a.a.b.c_2;
import d.c.a.a.b_2;

import k.E;

public class OkHttpConfigurer {
    public OkHttpConfigurer(Context context) {
        b_2.a(context);
    }

    /**
     * Changes and returns the same builder it receives, so the call can be chained.
     */
    public E.a_2 configure(E.a_2 toConfigure) {
        toConfigure.a(c_2.b(), c_2.a);
        toConfigure.a(c_2.a());
        toConfigure.h = false;
        toConfigure.i_3 = false;
        return toConfigure;
    }
}
