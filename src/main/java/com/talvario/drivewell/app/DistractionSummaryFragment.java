package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.ProcessedTripSummary;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Phone distraction per trip: the phone motion rating of each trip of the latest trip list.
 */
public class DistractionSummaryFragment extends DwRxFragment {

    public DistractionSummaryFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.summary_distraction_title;
    }

    @Override
    public void configureUI() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        List<String> rows = new ArrayList<>();
        for (ProcessedTripSummary trip : ((DwApplication) mActivity.getApplication()).getDistractionManager().getTrips()) {
            String when = trip.start != null && trip.start.ts != null ? format.format(trip.start.ts) : trip.driveId;
            rows.add(getString(R.string.distraction_row, when, trip.starRatingPhoneMotion));
        }
        showRows(rows);
    }
}
