package com.talvario.drivewell.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.UserTransportationMode;

import d.e.a.b.k.b_2;

public class TripDetailActivity$3 implements b_2.b_3 {
    public final TripDetailActivity this$0;

    public TripDetailActivity$3(TripDetailActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public View getInfoContents(d.e.a.b.k.b.b_2 marker) {
        // Returning null here leaves getInfoWindow to build the whole view.
        return null;
    }

    @Override
    public View getInfoWindow(d.e.a.b.k.b.b_2 marker) {
        // Stored so the feedback dialog can read this marker's title and body.
        this.this$0.currentMarker = marker;
        View infoWindow = ((LayoutInflater) this.this$0.getSystemService("layout_inflater")).inflate(R.layout.map_marker_info_window, null);

        TextView textViewTitle = (TextView) infoWindow.findViewById(R.id.infowindow_title);
        // On DRIVER_NO_DISTRACTION trips, the phone-motion marker shows the distraction title
        // instead.
        if (this.this$0.mModel.getTripManager().getEffectiveLabel(this.this$0.trip) == UserTransportationMode.DRIVER_NO_DISTRACTION && marker.d().equals(this.this$0.getString(R.string.mapTripLegendPhoneMotion))) {
            textViewTitle.setText(R.string.summary_distraction_title);
        } else {
            textViewTitle.setText(marker.d());
        }
        TextView textViewBody = (TextView) infoWindow.findViewById(R.id.infowindow_description);
        // A null or empty body hides the description view.
        if (marker.b() == null || marker.b().isEmpty()) {
            textViewBody.setVisibility(8);
        } else {
            textViewBody.setText(marker.b());
        }
        TextView feedbackMessage = (TextView) infoWindow.findViewById(R.id.infowindow_feedback);
        // Feedback is offered only when the resource enables it and the marker is not start or
        // end. It is visible only while the activity is in the foreground.
        final boolean showFeedback = this.this$0.getResources().getBoolean(R.bool.enableMapFeedback) && !this.this$0.getString(R.string.mapTripStart).equals(marker.d()) && !this.this$0.getString(R.string.mapTripEnd).equals(marker.d());
        if (showFeedback) {
            feedbackMessage.setVisibility(this.this$0.mIsForeground ? 0 : 8);
        } else {
            feedbackMessage.setVisibility(8);
        }
        return infoWindow;
    }
}
