/*
 * Read-only vehicle detail screen for fleet users, with a button leading to tag linking.
 * newInstance stores the Vehicle as a parcelable argument; onCreate picks the layout, title and
 * date formatter; onActivityCreated reads the vehicle back into v, fills the rows and looks up the
 * tag summary by the vehicle's tag MAC. onResume builds the action bar title from v, relying on
 * onActivityCreated having run first in the lifecycle. The link button passes the same vehicle on
 * to LinkTagScanFragment.
 */
package com.talvario.sdkplayground;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vehicle detail screen shown to fleet users.
 */
public class FleetVehicleDetailFragment extends DwFragment {
    public static final String ARG_VEHICLE = "vehicle";
    public static String TAG = "FleetVehicleDetailFragment";

    public Vehicle v;

    public DateFormat mDateTimeFormatter;

    public static FleetVehicleDetailFragment newInstance(Vehicle v) {
        FleetVehicleDetailFragment fragment = new FleetVehicleDetailFragment();
        CLog.v(TAG,"FleetVehicleDetailFragment newInstance");
        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, v);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty body hides the whole row, so missing fields leave no blank label; otherwise
     * the title and body are set and the row is shown.
     */
    private void setRow(View row, int titleId, String body) {
        if (body == null || body.isEmpty()) {
            row.setVisibility(View.GONE);
        } else {
            ((TextView) row.findViewById(com.facebook.R.id.title)).setText(titleId);
            ((TextView) row.findViewById(R.id.body)).setText(body);
            row.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        v = getArguments().getParcelable(ARG_VEHICLE);
        setRow(mFragmentView.findViewById(R.id.registration), R.string.vehicle_detail_registration, v.registration);
        setRow(mFragmentView.findViewById(R.id.make), R.string.vehicle_detail_make, v.make);
        setRow(mFragmentView.findViewById(R.id.model), R.string.vehicle_detail_model, v.model);
        setRow(mFragmentView.findViewById(R.id.vehicleId), R.string.vehicle_detail_vehicle_id, v.vehicleId);
        final ViewGroup tagLayout = (ViewGroup) mFragmentView.findViewById(R.id.tagLayout);

        Button linkButton = (Button) mFragmentView.findViewById(R.id.link_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The qualified this is needed because the click parameter v hides the vehicle
                // field.
                args.putParcelable(ARG_VEHICLE, FleetVehicleDetailFragment.this.v);
                mActivity.showFragment(LinkTagScanFragment.TAG, args);
            }
        });

        TagStatusManager tsm = TagStatusManager.get(mActivity);
        TagSummary ts = tsm.getTagSummary(v.tagMacAddress);

        // With no linked tag the button offers linking and the tag section is hidden, but the
        // summary block below runs later and shows it again whenever a summary exists.
        if (v.tagMacAddress != null) {
            linkButton.setText(R.string.vehicle_detail_button);
        } else {
            linkButton.setText(R.string.tagLinkVehicleLinkBigButton);
            tagLayout.setVisibility(View.GONE);
        }

        if (ts != null) {
            setRow(mFragmentView.findViewById(R.id.mac), R.string.tag_detail_mac, ts.mac);
            setRow(mFragmentView.findViewById(R.id.status), R.string.tag_detail_status, getString(ts.isConnected ? R.string.tag_detail_connected : R.string.tag_detail_not_connected));
            // lastConnectionTs is taken as epoch milliseconds and printed in the short date and
            // time style built in onCreate.
            setRow(mFragmentView.findViewById(R.id.last_connected), R.string.tag_detail_last_connected, mDateTimeFormatter.format(new Date(ts.lastConnectionTs)));
            setRow(mFragmentView.findViewById(R.id.version), R.string.tag_detail_version, ts.getVersion());
            tagLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicle_detail_fleet;
        mTitleResId = R.string.menu_vehicles;
        // Built here because onCreate runs before onActivityCreated, which formats with it.
        mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title prefers make and model joined by a space, e.g. make "A" and model "B" give "A B";
        // with neither it falls back to registration, then nickname, else an empty title.
        StringBuilder title = new StringBuilder();
        if (v.make != null) {
            title.append(v.make);
        }
        if (v.model != null) {
            if (title.length() > 0) {
                title.append(" ");
            }
            title.append(v.model);
        }
        if (title.length() == 0 && v.registration != null && !v.registration.isEmpty()) {
            title.append(v.registration);
        }
        if (title.length() == 0 && v.nickname != null && !v.nickname.isEmpty()) {
            title.append(v.nickname);
        }

        mActivity.setActionBarTitle(title.toString());
    }
}
