package com.talvario.drivewell.util;

import java.util.Map;

/**
 * String helpers.
 */
public class StringUtilsKt {

    /**
     * One "key=value" line per entry, in the map's order.
     */
    public static String prettyPrintMap(Map<String, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{\n");
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            sb.append("  ").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return sb.append('}').toString();
    }
}
