package com.talvario.drivewell.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.ProcessedTripSummary;

/**
 * List of the user's trips from the activity's TripAdapter; a row opens the trip detail, the
 * edit menu relabels several trips at once, the main menu's sync pulls the list again.
 */
public class TripListFragment extends DwFragment {
    public static final String TAG = "TripListFragment";

    public ListView mListView;
    public TripAdapter mTripAdapter;
    public boolean mBulkEdit = false;

    public static DwFragment newInstance() {
        CLog.v(TAG, "TripListFragment newInstance");
        return new TripListFragment();
    }

    public TripListFragment() {
        mLayoutResId = R.layout.screen_trip_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTripAdapter = mActivity.getTripAdapter();
        mListView = mFragmentView.findViewById(R.id.screen_trip_list);
        mListView.setEmptyView(mFragmentView.findViewById(R.id.screen_trip_list_empty));
        mListView.setAdapter(mTripAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) ->
                showTripDetails(mTripAdapter.getItem(position)));
    }

    public void showTripDetails(ProcessedTripSummary trip) {
        if (mBulkEdit || trip == null) {
            return;
        }
        Intent intent = mActivity.getTripDetailsIntent();
        intent.putExtra(TripDetailActivity.TRIP_ARG, trip);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTrips();
    }

    @Override
    public void onPause() {
        super.onPause();
        setBulkEdit(false);
    }

    public void loadTrips() {
        mModel.getTripManager().loadTripList();
    }

    @Override
    public void userRequestedSync() {
        mModel.getTripManager().pullTripList(Delay.NONE, null);
    }

    /** Back at the top of the list, e.g. when the trips tab is selected again. */
    public void resetScrollIfNeeded() {
        if (mListView != null && mListView.getFirstVisiblePosition() > 0) {
            mListView.setSelection(0);
        }
    }

    public void setBulkEdit(boolean bulkEdit) {
        mBulkEdit = bulkEdit;
        if (mTripAdapter != null) {
            mTripAdapter.setBulkEdit(bulkEdit);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(mActivity.getMainMenuResId(), menu);
        if (getResources().getBoolean(R.bool.enableTripLabeling)) {
            inflater.inflate(R.menu.menu_context_edit, menu);
        }
    }

    /** The first tap starts selecting trips, the second applies one label to the selection. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bulk_edit) {
            if (mBulkEdit) {
                mTripAdapter.bulkEditClicked(() -> setBulkEdit(false));
            } else {
                setBulkEdit(true);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_sync) {
            onSyncClick();
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            onHelpClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
