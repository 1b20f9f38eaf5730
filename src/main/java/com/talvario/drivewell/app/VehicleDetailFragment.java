package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of the vehicle passed as the "vehicle" argument, one row per known field.
 */
public class VehicleDetailFragment extends DwRxFragment {
    public static final String TAG = "VehicleDetailFragment";
    public static final String ARG_VEHICLE = "vehicle";

    public VehicleDetailFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.vehicle_detail_title;
    }

    @Override
    public void configureUI() {
        Vehicle v = getArguments() != null ? getArguments().getParcelable(ARG_VEHICLE) : null;
        List<String> rows = new ArrayList<>();
        if (v != null) {
            addRow(rows, R.string.vehicle_nickname, v.nickname);
            addRow(rows, R.string.vehicle_make, v.make);
            addRow(rows, R.string.vehicle_model, v.model);
            addRow(rows, R.string.vehicle_vin, v.vin);
            addRow(rows, R.string.vehicle_registration, v.registration);
            addRow(rows, R.string.vehicle_tag, v.tagMacAddress);
        }
        showRows(rows);
    }

    private void addRow(List<String> rows, int titleResId, String value) {
        if (value != null && !value.isEmpty()) {
            rows.add(getString(titleResId) + ": " + value);
        }
    }
}
