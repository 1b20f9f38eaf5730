package com.talvario.sdk.types;

/**
 * A dotted version string such as "4.12.1", ordered number by number (missing parts count as 0).
 */
public class ComparableVersion implements Comparable<ComparableVersion> {
    public final String version;

    public ComparableVersion(String version) {
        this.version = version;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    public int compareTo(ComparableVersion o) {
        String[] a = version.split("\\.");
        String[] b = o.version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Integer.compare(part(a, i), part(b, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }
}
