/*
 * Shows the first trip in the loaded trip list whose effective label is a driving mode, or an
 * empty state when there is none. Each dashboard resume creates a new CompositeDisposable and asks
 * the trip manager to load the trip list; a transport-mode event reloads it too. When a TripList
 * event arrives, the scan runs on an IO thread and its result goes to updateView on the main
 * thread, which fills the card through the activity's TripAdapter and wires a click that opens
 * trip details. Pausing disposes any scan still running. createView must run first, because every
 * other method reads views from mCardView.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.UserTransportationMode;

import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class LatestTripCardManager extends DashboardCardManager {
    public static String TAG = LatestTripCardManager.class.getSimpleName();
    /**
     * Replaced with a new instance on each resume and disposed on pause; onTripListChanged adds
     * its scan to whichever instance is current.
     */
    public CompositeDisposable compositeDisposable;
    /**
     * Found in createView and may be null when the layout has no navigate_arrow view, which is why
     * handleClicks checks it before use.
     */
    public TextView mNavigateIcon;

    public LatestTripCardManager() {
        super(R.layout.last_trip_layout);
    }

    /**
     * Refreshes the adapter and lets it fill the card for this trip, then attaches the details
     * listener to exactly one target.
     */
    private void handleClicks(final TripAdapter tripAdapter, ProcessedTripSummary trip) {
        tripAdapter.refresh();
        showLabelLayout();
        tripAdapter.fillView(trip, mCardView, null, false, true);
        final View.OnClickListener clickListener = getTripCardClickListener(trip);

        // The arrow gets the click only when the resource flag is on and the arrow exists; in
        // every other case the whole card is clickable.
        if (mActivity.getResources().getBoolean(R.bool.isDashTripCardNavIconEnabled) && mNavigateIcon != null ) {
            mNavigateIcon.setVisibility(View.VISIBLE);
            mNavigateIcon.setOnClickListener(clickListener);
        } else {
            mCardView.setOnClickListener(clickListener);
        }
    }

    /**
     * Runs on every updateView, so the rating bar always follows the current result of
     * ConfigUtils.shouldHideRatingBar.
     */
    private void hideOrShowStars() {
        RatingBar ratingBar = mCardView.findViewById(R.id.trip_card_rating_bar);
        ratingBar.setVisibility(ConfigUtils.shouldHideRatingBar(mActivity) ? View.GONE : View.VISIBLE);
    }

    private void showEmptyState() {
        LinearLayout driveContainer = mCardView.findViewById(R.id.driveContainer);
        LinearLayout emptyState = mCardView.findViewById(R.id.empty_trip_container);
        driveContainer.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless dashShowLabelLayout is true, and each view is null-checked so layouts
     * that lack the label title or label card still work.
     */
    private void showLabelLayout() {
        if (!mActivity.getResources().getBoolean(R.bool.dashShowLabelLayout)) {
            return;
        }
        TextView labelTitle = mCardView.findViewById(R.id.label_title);
        if (labelTitle != null) {
            labelTitle.setVisibility(View.VISIBLE);
        }

        CardView labelCard = mCardView.findViewById(R.id.label_layout);
        if (labelCard != null) {
            labelCard.setCardBackgroundColor(mActivity.getColor(android.R.color.white));
            // CardView takes the elevation and the 16-unit content padding in pixels, not dp.
            labelCard.setCardElevation(8f);
            labelCard.setContentPadding(16, 16, 16, 16);
        }
    }

    /**
     * A missing trip, or a trip without a driveId, gives the empty state; otherwise the drive
     * container is shown and the empty container is hidden before the trip is bound.
     */
    private void updateView(final ProcessedTripSummary trip) {
        hideOrShowStars();
        if (trip == null || trip.driveId == null) {
            showEmptyState();
        } else {
            LinearLayout driveContainer = mCardView.findViewById(R.id.driveContainer);
            LinearLayout emptyState = mCardView.findViewById(R.id.empty_trip_container);
            driveContainer.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
            final TripAdapter tripAdapter = mActivity.getTripAdapter();
            handleClicks(tripAdapter, trip);
        }
    }

    @Override
    public View createView() {
        // mCardView is read only after the superclass has created the view.
        super.createView();

        TextView tv = mCardView.findViewById(R.id.latest_trip_title);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        mNavigateIcon = mCardView.findViewById(R.id.navigate_arrow);
        if (mNavigateIcon != null) {
            // The arrow starts hidden, and handleClicks shows it only when it becomes the click
            // target.
            mNavigateIcon.setVisibility(View.GONE);
        }

        // fix spacing
        CardView tripCard = mCardView.findViewById(R.id.trip_card);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tripCard.getLayoutParams();
        if (mlp != null) {
            mlp.topMargin = 0;
            // The margin object is changed in place, so requestLayout is needed before the view is
            // laid out again with the new top margin.
            tripCard.requestLayout();
        }

        return mCardView;
    }

    public View.OnClickListener getTripCardClickListener(final ProcessedTripSummary trip) {
        // The trip is fixed when the listener is built, and the details screen receives it under
        // the "processedTripSummary" extra.
        return (View v) -> mActivity.startActivity(
        mActivity.getTripDetailsIntent()
                .putExtra("processedTripSummary", trip));

    }

    /**
     * Perform unhooking of listeners.
     */
    @Override
    public void onDashboardPaused() {
        super.onDashboardPaused();

        if (compositeDisposable != null) {
            // Stops a scan that is still running so that it cannot update the card while the
            // dashboard is paused; the null check covers a pause with no earlier resume.
            compositeDisposable.dispose();
        }
    }

    /**
     * Re-hook any listeners, etc.
     */
    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        // A disposed CompositeDisposable in RxJava disposes anything added to it later, so each
        // resume needs a new instance.
        compositeDisposable = new CompositeDisposable();
        mModel.getTripManager().loadTripList();
    }

    @Subscribe
    public void onTransportModeChanged(UserTransportationMode mode){
        // A change of transport mode can change which trip counts as a driving trip, so the list
        // is loaded again.
        mModel.getTripManager().loadTripList();
    }

    @Subscribe
    public void onTripListChanged(final TripList tripList) {
        if (tripList == null || tripList.trips == null || tripList.trips.isEmpty()) {
            // A null or empty list goes straight to the empty state on the calling thread, without
            // starting any Rx work.
            showEmptyState();
        } else {
            compositeDisposable.add(Observable.just(tripList)
                .subscribeOn(Schedulers.io())
                .map(tl -> {
                    for (final ProcessedTripSummary trip : tl.trips) {
                        // Trips are checked in list order. For labels [PASSENGER, DRIVER,
                        // DRIVER_NO_DISTRACTION], the second trip is chosen.
                        if (mModel.getTripManager().getEffectiveLabel(trip) == UserTransportationMode.DRIVER ||
                            mModel.getTripManager().getEffectiveLabel(trip) == UserTransportationMode.DRIVER_NO_DISTRACTION) {
                            return trip;
                        }
                    }
                    // RxJava 2 does not accept null from map, so when nothing matches the chain
                    // ends in the error branch below instead of calling updateView.
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateView,
                        error -> {
                            // Any failure in the scan, including the case where no trip matches,
                            // leaves the card in its empty state.
                            showEmptyState();
                        })
            );
        }
    }
}
