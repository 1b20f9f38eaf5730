package com.talvario.drivewell.app;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.drivewell.R;

import com.google.android.gms.maps.GoogleMap;

/**
 * On the first touch outside interactive mode, this switches to interactive mode and shows the
 * current issue.
 */
public class InteractiveMapTouchListener implements View.OnTouchListener {
    public final TripDetailActivity activity;
    public final GoogleMap gMap;

    public InteractiveMapTouchListener(TripDetailActivity activity, GoogleMap gMap) {
        this.activity = activity;
        this.gMap = gMap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!this.activity.mIsInteractiveMode) {
            TripDetailActivity.enableGesturesFor(this.activity, this.gMap, TripDetailActivity.ENABLE_GESTURES_DELAY_MS);
            // trip state by ordinal
            switch (this.activity.trip.tripState.ordinal()) {
                case 0:
                    this.activity.mEventName.setText(R.string.mapTripRecording);
                    break;
                case 1:
                case 2:
                    this.activity.mEventName.setText(R.string.mapTripNotScored);
                    break;
                case 3:
                    this.activity.mEventName.setText(R.string.mapTripNoEvents);
                    break;
            }
            this.activity.startInteractiveMode();
            // With no issues, the arrows, event number and ratings are gone. With one issue
            // only the arrows are hidden; with more they are visible.
            if (this.activity.issues.isEmpty()) {
                this.activity.mNextMarkerRight.setVisibility(View.GONE);
                this.activity.mNextMarkerLeft.setVisibility(View.GONE);
                this.activity.mEventNumber.setVisibility(View.GONE);
                this.activity.setCategoryRatingVisibility(false);
            } else {
                if (this.activity.issues.size() == 1) {
                    this.activity.mNextMarkerRight.setVisibility(View.GONE);
                    this.activity.mNextMarkerLeft.setVisibility(View.GONE);
                } else {
                    this.activity.mNextMarkerRight.setVisibility(View.VISIBLE);
                    this.activity.mNextMarkerLeft.setVisibility(View.VISIBLE);
                }
                if (!this.activity.mModel.getAccountManager().isTwScoring()) {
                    this.activity.setCategoryRatingVisibility(true);
                } else {
                    this.activity.setCategoryRatingVisibility(false);
                }
                this.activity.mEventNumber.setVisibility(View.VISIBLE);
                // mDisplayIssueIndex must be a valid index into issues here.
                this.activity.showIssue(this.activity.issues.get(this.activity.mDisplayIssueIndex), this.gMap);
                this.activity.zoomToIssue(this.activity.issues.get(this.activity.mDisplayIssueIndex), this.gMap);
            }
        }
        this.activity.mCenterMapButton.setVisibility(View.VISIBLE);
        // Returns false so the touch is not consumed and the map still handles the gesture.
        return false;
    }
}
