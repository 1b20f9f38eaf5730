package com.talvario.drivewell.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a request path from segments and query parameters, e.g.
 * make("/api/v1/drives/").appendQueryParameter("user_id", "42").build() gives
 * "/api/v1/drives/?user_id=42".
 */
public class PathBuilder {
    public final StringBuilder mPath;
    public final List<String[]> mQuery = new ArrayList<>();

    public PathBuilder(String base) {
        mPath = new StringBuilder(base == null ? "" : base);
    }

    public static PathBuilder make(String base) {
        return new PathBuilder(base);
    }

    /**
     * Joins with exactly one "/" between the current path and the segment.
     */
    public PathBuilder appendPathSegment(String segment) {
        String s = segment == null ? "" : segment;
        boolean endsWithSlash = mPath.length() > 0 && mPath.charAt(mPath.length() - 1) == '/';
        boolean startsWithSlash = s.startsWith("/");
        if (endsWithSlash && startsWithSlash) {
            s = s.substring(1);
        } else if (!endsWithSlash && !startsWithSlash && mPath.length() > 0) {
            mPath.append('/');
        }
        mPath.append(s);
        return this;
    }

    public PathBuilder appendQueryParameter(String key, String value) {
        mQuery.add(new String[]{key, value});
        return this;
    }

    public String build() {
        StringBuilder sb = new StringBuilder(mPath);
        for (int i = 0; i < mQuery.size(); i++) {
            sb.append(i == 0 ? '?' : '&');
            sb.append(Uri.encode(mQuery.get(i)[0])).append('=');
            if (mQuery.get(i)[1] != null) {
                sb.append(Uri.encode(mQuery.get(i)[1]));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}
