package com.talvario.drivewell.app;

import android.content.Intent;

import com.talvario.sdk.types.ProcessedTripSummary;

/**
 * Trip list limited to the summary manager's visible date; the detail screen pages within that
 * day.
 */
public class SummaryTripListFragment extends TripListFragment {

    @Override
    public void loadTrips() {
        mActivity.updateTripAdapterWithFilteredList();
    }

    @Override
    public void showTripDetails(ProcessedTripSummary trip) {
        if (mBulkEdit || trip == null) {
            return;
        }
        Intent intent = mActivity.getTripDetailsIntent();
        intent.putExtra(TripDetailActivity.TRIP_ARG, trip);
        intent.putExtra(TripDetailActivity.FILTER_BY_DAY_ARG, true);
        startActivity(intent);
    }
}
