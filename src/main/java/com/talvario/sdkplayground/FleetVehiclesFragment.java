/*
 * Shows the fleet variant of the vehicles list by reusing VehiclesFragment. It only swaps in the
 * fleet layout and an adapter whose rows open VehicleDetailFragment for the tapped vehicle. Edits
 * from the adapter are passed to upsertVehicle.
 */
package com.talvario.sdkplayground;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Vehicle;

public class FleetVehiclesFragment extends VehiclesFragment {



    /**
     * The launch flag is written under the literal key "is_launched_from_dashboard", the same
     * string as FleetVehicleSearchFragment.ARG_IS_LAUNCHED_FROM_DASHBOARD.
     */
    public static FleetVehiclesFragment newInstance(boolean showGetStarted){
        FleetVehiclesFragment fragment = new FleetVehiclesFragment();
        CLog.v("VehiclesFragment", "FleetVehiclesFragment newInstance");
        Bundle args = new Bundle();
        args.putBoolean("is_launched_from_dashboard", showGetStarted);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the parent's adapter with the fleet one below, using the same upsertVehicle
     * listener and the inherited IS_REGISTRATION_EDITABLE flag.
     */
    @Override
    public void setAdapter() {
        mAdapter = new VehiclesAdapter(mActivity, veh -> mModel.getVehicleTagsManager().upsertVehicle(veh),
                IS_REGISTRATION_EDITABLE);
        mListView.setAdapter(mAdapter);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_fleet_vehicles;
    }

    /**
     * Unlike the search adapter, this one keeps the parent's row layout and changes only what a
     * row tap does.
     */
    class VehiclesAdapter extends com.talvario.drivewell.adapters.VehiclesAdapter {
        public VehiclesAdapter(Context context, EditVehicleListener listener, boolean isRegistrationEditable){
            super(context, listener, isRegistrationEditable);
        }
        @Override public void updateCellClickListener(final Context context, final Vehicle vehicle, View cell) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("vehicle", vehicle);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TabActivity)context)
                            .showFragment("VehicleDetailFragment", bundle);
                }
            });
        }
    }
}
