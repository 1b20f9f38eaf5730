package com.talvario.drivewell.managers;

import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps the latest trip list and the day shown by the day-summary trip list, and gives the trips
 * of that day (in each trip's own time zone).
 */
public class SummaryManager {
    public List<ProcessedTripSummary> mTrips = new ArrayList<>();
    public Date mVisibleDate;

    public synchronized void onTripListChanged(TripList tripList) {
        mTrips = tripList == null || tripList.trips == null
                ? new ArrayList<ProcessedTripSummary>() : new ArrayList<>(tripList.trips);
    }

    public synchronized void clearData() {
        mTrips = new ArrayList<>();
        mVisibleDate = null;
    }

    public synchronized void setVisibleDate(Date date) {
        mVisibleDate = date;
    }

    /**
     * The chosen day, or the day of the latest trip when none was chosen.
     */
    public synchronized Date getVisibleDate() {
        if (mVisibleDate != null) {
            return mVisibleDate;
        }
        Date latest = null;
        for (ProcessedTripSummary trip : mTrips) {
            if (trip.start != null && trip.start.ts != null && (latest == null || trip.start.ts.after(latest))) {
                latest = trip.start.ts;
            }
        }
        return latest;
    }

    public synchronized List<ProcessedTripSummary> getTripsForVisibleDate() {
        Date visible = getVisibleDate();
        if (visible == null) {
            return Collections.emptyList();
        }
        List<ProcessedTripSummary> result = new ArrayList<>();
        for (ProcessedTripSummary trip : mTrips) {
            if (trip.start == null || trip.start.ts == null) {
                continue;
            }
            TimeZone tz = trip.tz != null ? trip.tz : TimeZone.getDefault();
            if (sameDay(visible, trip.start.ts, tz)) {
                result.add(trip);
            }
        }
        return result;
    }

    public static boolean sameDay(Date a, Date b, TimeZone tz) {
        Calendar ca = Calendar.getInstance(tz);
        ca.setTime(a);
        Calendar cb = Calendar.getInstance(tz);
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
