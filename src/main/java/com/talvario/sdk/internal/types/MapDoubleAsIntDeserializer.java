package com.talvario.sdk.internal.types;

import com.google.gson.internal.LinkedTreeMap;

import d.e.d.g_2;
import d.e.d.h_2;
import d.e.d.i_2;
import d.e.d.k_2;
import d.e.d.l_2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapDoubleAsIntDeserializer implements h_2<Map<String, Object>> {
    /**
     * Any input that matches none of the branches yields null.
     */
    public Object read(i_2 in) {
        if (in.l()) {
            List<Object> list = new ArrayList<Object>();
            for (i_2 elem : in.g()) {
                list.add(read(elem));
            }
            return list;
        } else if (in instanceof k_2) {
            // LinkedTreeMap keeps keys in insertion order.
            Map<String, Object> map = new LinkedTreeMap<String, Object>();
            for (Map.Entry<String, i_2> entry : in.h().o()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        } else if (in instanceof l_2) {
            l_2 prim = in.i();
            if (prim.a instanceof Boolean) {
                return prim.c();
            } else if (prim.a instanceof String) {
                return prim.k();
            } else if (prim.a instanceof Number) {
                Number num = prim.o();
                // whole numbers become longs, everything else stays a double
                if (num.doubleValue() == num.longValue()) {
                    // For example, 3.0 returns 3L, while 2.5 returns 2.5.
                    return num.longValue();
                } else {
                    return num.doubleValue();
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> deserialize(i_2 json, Type typeOfT, g_2 context) {
        // The top-level value must be an object or yield null. A list fails this cast.
        return (Map<String, Object>) read(json);
    }
}
