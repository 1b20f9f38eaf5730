package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.app.TripDetailActivity;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.ProcessedTripSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Score breakdown of one trip: star ratings from the trip summary; times and event counts from the
 * stored v1 drive details once they are known. Times are shown in minutes.
 */
public class ScoreBreakdownAdapter extends BaseScoreBreakdownAdapter {
    public static final double KM_TO_MILES = 0.621371;
    public static final List<List<String>> DEFAULT_SCORES = Arrays.asList(
            Collections.singletonList(SCORE_OVERALL),
            Arrays.asList(SCORE_BRAKING, SCORE_ACCELERATION, SCORE_CORNERING, SCORE_SPEEDING, SCORE_PHONE_DISTRACTION));

    public final ProcessedTripSummary mTrip;
    public final SummaryManager mSummaryManager;
    public DriveDetailsNew mDriveDetails;

    public ScoreBreakdownAdapter(Context context, ProcessedTripSummary trip, SummaryManager summaryManager) {
        super(context);
        mTrip = trip;
        mSummaryManager = summaryManager;
        showMiles = context instanceof TripDetailActivity && ((TripDetailActivity) context).isMilesPreferred();
    }

    private float minutes(Long seconds) {
        return seconds == null ? 0f : seconds / 60f;
    }

    private float countEvents(MapEventType type) {
        if (mDriveDetails == null || mDriveDetails.events == null) {
            return 0f;
        }
        int count = 0;
        for (EventV1 event : mDriveDetails.events) {
            if (event.event_type != null && Utils.getMapEventType(event.event_type) == type) {
                count++;
            }
        }
        return count;
    }

    @Override
    public float scoreValue(String scoreType) {
        if (mTrip == null) {
            return 0f;
        }
        switch (scoreType) {
            case SCORE_OVERALL:
                return mTrip.score;
            case SCORE_BRAKING:
                return mTrip.starRatingBrake;
            case SCORE_ACCELERATION:
                return mTrip.starRatingAccel;
            case SCORE_CORNERING:
                return mTrip.starRatingTurn;
            case SCORE_SPEEDING:
                return mTrip.starRatingSpeeding;
            case SCORE_PHONE_DISTRACTION:
                return mTrip.starRatingPhoneMotion;
            case SCORE_DISTANCE:
                return (float) (showMiles ? mTrip.distanceMapmatchedKm * KM_TO_MILES : mTrip.distanceMapmatchedKm);
            case TIME_DRIVING:
                return mTrip.getDurationMillis() / 60000f;
        }
        if (mDriveDetails == null || mDriveDetails.drive == null) {
            return 0f;
        }
        switch (scoreType) {
            case TIME_NIGHTTIME_DRIVING:
                return minutes(mDriveDetails.drive.nightDrivingSeconds);
            case TIME_IDLE:
                return minutes(mDriveDetails.drive.idleSeconds);
            case TIME_PHONE_DISTRACTION:
                return minutes(mDriveDetails.drive.phoneMotionSeconds);
            case TIME_SPEEDING:
                return minutes(mDriveDetails.drive.speedingSeconds);
            case EVENTS_BRAKING:
                return countEvents(MapEventType.HARD_BRAKE);
            case EVENTS_ACCELERATION:
                return countEvents(MapEventType.HARD_ACCEL);
            case EVENTS_CORNERING:
                return countEvents(MapEventType.HARD_TURN);
            case EVENTS_PHONE_DISTRACTION:
                return countEvents(MapEventType.PHONE_MOVED);
            case EVENTS_SPEEDING:
                return countEvents(MapEventType.SPEEDING);
            case EVENTS_PHONE_TAPPING:
                return countEvents(MapEventType.TAPPING);
            case EVENTS_PHONE_HANDHELD_CALL:
                return countEvents(MapEventType.CALLING);
        }
        return 0f;
    }

    public static String formatValue(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * Sets the row's title and shows the value in the row's rating frame.
     */
    @Override
    public void fillView(View view, int key, float value) {
        TextView title = view.findViewById(R.id.scoreBreakdownRatingKey);
        if (title != null) {
            title.setText(key);
        }
        View rating = view.findViewById(R.id.tripScoreRating);
        TextView valueView = rating instanceof TextView ? (TextView) rating : firstTextView(rating);
        if (valueView != null) {
            valueView.setText(formatValue(value));
        }
    }

    private static TextView firstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View scoreContainer(View view) {
        if (view == null) {
            return null;
        }
        View container = view.getRootView().findViewById(R.id.score_container);
        return container != null ? container : view;
    }

    /**
     * The default breakdown: overall score, then the five behaviour ratings.
     */
    public void fillViews(View view) {
        View container = scoreContainer(view);
        if (container != null && container.findViewById(R.id.score_breakdown_layout) != null) {
            fillCustomViews(container, new ArrayList<>(DEFAULT_SCORES));
        }
    }

    public void updateWithDriveDetails(View view, DriveDetailsNew details) {
        mDriveDetails = details;
        View container = scoreContainer(view);
        if (container == null || container.findViewById(R.id.score_breakdown_layout) == null) {
            return;
        }
        List<List<String>> configured = fetchConfiguredScores();
        fillCustomViews(container, configured.isEmpty() ? new ArrayList<>(DEFAULT_SCORES) : configured);
    }
}
