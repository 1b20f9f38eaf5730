package com.talvario.sdk.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeZoneUtils {

    /**
     * Offset of the default zone at the current instant, in seconds, including DST. For example, a
     * +2 zone with DST in force gives 10800.
     */
    public static int getLocalOffset() {
        Date now = new Date();
        TimeZone tz = TimeZone.getDefault();
        int ms = tz.getOffset(now.getTime());
        return ms / 1000;
    }

    /**
     * SimpleDateFormat is not synchronized, so threads sharing these static instances must
     * coordinate their use.
     */
    public static final DateFormat ISO_8610_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    public static final DateFormat DateFormatUtc;

    static {
        // Formatting in UTC makes the literal 'Z' true; otherwise the local time would be printed
        // with a 'Z' suffix.
        ISO_8610_DATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        DateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final String ISO_8601_FORMAT_WHITESPACE = "yyyy-MM-dd HH:mm:ss";

    public static final String ISO_8601_FORMAT_NO_Z = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String ISO_8601_FORMAT_DATE_ONLY = "yyyy-MM-dd";

    public static final String ISO_8601_FORMAT_MS_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Returns the default time zone's offset at the given time, including any DST offset in effect.
     * e.g. if your time zone is +2 and DST is in force (+1 offset), the returned string would be +03:00
     *
     * @param UTCtime epoch time that will determine if DST is in effect
     * @return time zone offset with DST offset as a string such as "+03:00"
     */
    static public String getTZStringWithDST(long UTCtime) {

        long timeZoneOffset = SimpleTimeZone.getDefault().getOffset(UTCtime);
        // Truncates to whole minutes before splitting. For example, -5400000 ms gives 90 minutes
        // and "-01:30". Zero gives "+00:00".
        long min = Math.abs((timeZoneOffset / 1000) / 60);
        String sign = timeZoneOffset < 0 ? "-" : "+";
        long hours = min / 60;
        long mins = min % 60;
        return sign + String.format(Locale.US, "%02d:%02d", hours, mins);
    }

}
