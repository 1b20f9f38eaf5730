package com.talvario.drivewell.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.ProcessedTripSummary;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Texts from the reverse-geocoded names of trip start and end positions.
 */
public class GeocodeAdapter {
    public static final String SEPARATOR = " \u2192 ";

    /**
     * SHORT: localities only; LONG: locality with admin area.
     */
    public enum Length {
        SHORT,
        LONG
    }

    /**
     * Start/end city and time and the duration of a trip, for the trip row.
     */
    public static class GeoStartStopSpec {
        public final String startCity;
        public final String endCity;
        public final String startTime;
        public final String endTime;
        public final String duration;

        public GeoStartStopSpec(String startCity, String endCity, String startTime, String endTime, String duration) {
            this.startCity = startCity;
            this.endCity = endCity;
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = duration;
        }

        public String getStartCity() {
            return startCity;
        }

        public String getEndCity() {
            return endCity;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getDuration() {
            return duration;
        }
    }

    public final Context mContext;
    public DateFormat mTimeFormat;

    public GeocodeAdapter(Context context) {
        mContext = context;
        refresh();
    }

    /**
     * Re-reads the time format, which follows the config.
     */
    public void refresh() {
        mTimeFormat = ConfigUtils.getDateFormat(mContext, false);
    }

    public static String placeName(DateTimePosition position, Length length) {
        if (position == null) {
            return null;
        }
        String locality = !TextUtils.isEmpty(position.locality) ? position.locality : null;
        String area = !TextUtils.isEmpty(position.adminArea) ? position.adminArea : null;
        if (locality == null) {
            return area;
        }
        return length == Length.LONG && area != null && !area.equals(locality) ? locality + ", " + area : locality;
    }

    /**
     * "Start → End", or just the one name known; null when neither end has a name.
     */
    public CharSequence getGeoLocation(DateTimePosition start, DateTimePosition end, Length length) {
        String from = placeName(start, length);
        String to = placeName(end, length);
        if (from == null && to == null) {
            return null;
        }
        if (from == null || to == null) {
            return from != null ? from : to;
        }
        return from.equals(to) ? from : from + SEPARATOR + to;
    }

    private String formatTime(DateTimePosition position, TimeZone tz) {
        if (position == null || position.ts == null) {
            return null;
        }
        DateFormat format = (DateFormat) mTimeFormat.clone();
        format.setTimeZone(tz != null ? tz : TimeZone.getDefault());
        return format.format(position.ts);
    }

    public String formatDuration(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds < 60) {
            return mContext.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (seconds < 3600) {
            return String.format(mContext.getString(R.string.tripListDurationMinutes), seconds / 60);
        }
        return String.format(mContext.getString(R.string.tripListDurationHours), seconds / 3600, seconds % 3600 / 60);
    }

    public GeoStartStopSpec getGeoSpec(ProcessedTripSummary trip) {
        String duration = trip.start != null && trip.end != null && trip.start.ts != null && trip.end.ts != null
                ? formatDuration(trip.getDurationMillis()) : null;
        return new GeoStartStopSpec(placeName(trip.start, Length.SHORT), placeName(trip.end, Length.SHORT),
                formatTime(trip.start, trip.tz), formatTime(trip.end, trip.tz), duration);
    }
}
