package com.talvario.drivewell.app;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.drivewell.R;

import com.google.android.gms.maps.GoogleMap;

/**
 * On the first touch outside interactive mode, this switches to interactive mode and shows the
 * current issue.
 */
public class TripDetailActivity$2 implements View.OnTouchListener {
    public final TripDetailActivity this$0;
    public final GoogleMap val$gMap;

    public TripDetailActivity$2(TripDetailActivity activity, GoogleMap gMap) {
        this.this$0 = activity;
        this.val$gMap = gMap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!this.this$0.mIsInteractiveMode) {
            TripDetailActivity.access$900(this.this$0, this.val$gMap, 500L);
            // trip state by ordinal
            switch (this.this$0.trip.tripState.ordinal()) {
                case 0:
                    this.this$0.mEventName.setText(R.string.mapTripRecording);
                    break;
                case 1:
                case 2:
                    this.this$0.mEventName.setText(R.string.mapTripNotScored);
                    break;
                case 3:
                    this.this$0.mEventName.setText(R.string.mapTripNoEvents);
                    break;
            }
            this.this$0.startInteractiveMode();
            // With no issues, the arrows, event number and ratings are gone (8). With one issue
            // only the arrows are hidden; with more they are visible (0).
            if (this.this$0.issues.isEmpty()) {
                this.this$0.mNextMarkerRight.setVisibility(8);
                this.this$0.mNextMarkerLeft.setVisibility(8);
                this.this$0.mEventNumber.setVisibility(8);
                this.this$0.setCategoryRatingVisibility(false);
            } else {
                if (this.this$0.issues.size() == 1) {
                    this.this$0.mNextMarkerRight.setVisibility(8);
                    this.this$0.mNextMarkerLeft.setVisibility(8);
                } else {
                    this.this$0.mNextMarkerRight.setVisibility(0);
                    this.this$0.mNextMarkerLeft.setVisibility(0);
                }
                if (!this.this$0.mModel.getAccountManager().isTwScoring()) {
                    this.this$0.setCategoryRatingVisibility(true);
                } else {
                    this.this$0.setCategoryRatingVisibility(false);
                }
                this.this$0.mEventNumber.setVisibility(0);
                // mDisplayIssueIndex must be a valid index into issues here.
                this.this$0.showIssue((TripDetailActivity.DisplayIssue) this.this$0.issues.get(this.this$0.mDisplayIssueIndex), this.val$gMap);
                this.this$0.zoomToIssue((TripDetailActivity.DisplayIssue) this.this$0.issues.get(this.this$0.mDisplayIssueIndex), this.val$gMap);
            }
        }
        this.this$0.mCenterMapButton.setVisibility(0);
        // Returns false so the touch is not consumed and the map still handles the gesture.
        return false;
    }
}
