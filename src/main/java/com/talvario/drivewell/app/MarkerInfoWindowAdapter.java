/*
 * Builds the custom info window for a tapped trip map marker, filling its title, description and
 * feedback prompt from the marker and from the owning TripDetailActivity. Because getInfoWindow
 * always returns a view, it replaces the whole window. It also records the tapped marker in the
 * activity's currentMarker, which TripDetailFeedbackDialog later reads for its title and snippet.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.UserTransportationMode;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final TripDetailActivity activity;

    public MarkerInfoWindowAdapter(TripDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Maps only asks for contents when getInfoWindow returns null, which it never does here.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Saved before building the view so that later code on the activity works on the marker
        // the user last tapped.
        this.activity.currentMarker = marker;
        View infoWindow = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_marker_info_window, null);

        TextView textViewTitle = (TextView) infoWindow.findViewById(R.id.infowindow_title);
        // Phone-motion markers get the distraction title only when the trip's effective label is
        // DRIVER_NO_DISTRACTION; in every other case the marker's own title is used unchanged.
        if (this.activity.mModel.getTripManager().getEffectiveLabel(this.activity.trip) == UserTransportationMode.DRIVER_NO_DISTRACTION && marker.getTitle().equals(this.activity.getString(R.string.mapTripLegendPhoneMotion))) {
            textViewTitle.setText(R.string.summary_distraction_title);
        } else {
            textViewTitle.setText(marker.getTitle());
        }
        TextView textViewBody = (TextView) infoWindow.findViewById(R.id.infowindow_description);
        // A null or empty snippet hides the description view, so no blank line is left in the
        // window.
        if (marker.getSnippet() == null || marker.getSnippet().isEmpty()) {
            textViewBody.setVisibility(View.GONE);
        } else {
            textViewBody.setText(marker.getSnippet());
        }
        TextView feedbackMessage = (TextView) infoWindow.findViewById(R.id.infowindow_feedback);
        // The prompt needs the resource flag on and a title that is neither the trip start nor the
        // trip end text; putting the resource string first in equals copes with a null title.
        final boolean showFeedback = this.activity.getResources().getBoolean(R.bool.enableMapFeedback) && !this.activity.getString(R.string.mapTripStart).equals(marker.getTitle()) && !this.activity.getString(R.string.mapTripEnd).equals(marker.getTitle());
        if (showFeedback) {
            // Even when allowed, the prompt is hidden while the activity is not in the foreground.
            feedbackMessage.setVisibility(this.activity.mIsForeground ? View.VISIBLE : View.GONE);
        } else {
            feedbackMessage.setVisibility(View.GONE);
        }
        return infoWindow;
    }
}
