/*
 * Shows one vehicle passed in as a parcelable argument: its registration, nickname, make and model
 * rows, a tag status section, and a button that opens the tag-linking screen for the same vehicle.
 * setRow hides any row whose value is empty. The vehicle is read in onActivityCreated and kept in
 * v, and onResume then uses it to build the action bar title, so the two depend on that lifecycle
 * order. Tag details come from TagStatusManager, looked up by the vehicle's tag mac.
 */
package com.talvario.sdkplayground;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.facebook.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VehicleDetailFragment extends DwFragment {

    public static String TAG = "VehicleDetailFragment";

    public static final String ARG_VEHICLE = "vehicle";
    /**
     * Created in onCreate with short date and time styles for the default locale, and used to
     * format the tag's last connection time.
     */
    public DateFormat mDateTimeFormatter;
    /**
     * Null until onActivityCreated runs; onResume and the button listener read it after that.
     */
    public Vehicle v;


    public static VehicleDetailFragment newInstance(Vehicle vehicle) {
        VehicleDetailFragment fragment = new VehicleDetailFragment();
        CLog.v(TAG, "VehicleDetailFragment newInstance");

        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty body hides the whole row, so a missing field leaves no blank line. Otherwise
     * the title and body are filled and the row is made visible, which also undoes an earlier
     * GONE.
     */
    private void setRow(View row, int titleId, String body) {
        if (body == null || body.isEmpty()) {
            row.setVisibility(View.GONE);
            return;
        }
        ((TextView) row.findViewById(R.id.title)).setText(titleId);
        ((TextView) row.findViewById(com.talvario.drivewell.R.id.body)).setText(body);
        row.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        v = (Vehicle) args.getParcelable(ARG_VEHICLE);

        setRow(mFragmentView.findViewById(com.talvario.drivewell.R.id.registration), com.talvario.drivewell.R.string.vehicle_detail_registration, v.registration);
        setRow(mFragmentView.findViewById(com.talvario.drivewell.R.id.nickname), com.talvario.drivewell.R.string.vehicle_detail_nickname, v.nickname);
        setRow(mFragmentView.findViewById(com.talvario.drivewell.R.id.make), com.talvario.drivewell.R.string.vehicle_detail_make, v.make);
        setRow(mFragmentView.findViewById(com.talvario.drivewell.R.id.model), com.talvario.drivewell.R.string.vehicle_detail_model, v.model);

        ViewGroup tagLayout = (ViewGroup) mFragmentView.findViewById(com.talvario.drivewell.R.id.tagLayout);
        final Button button = (Button) mFragmentView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same vehicle under the "vehicle" key that
                // LinkTagScanFragment.getVehicle reads, so linking starts from this object rather
                // than from an id.
                Bundle args = new Bundle();
                args.putParcelable(ARG_VEHICLE, v);
                mActivity.showFragment(LinkTagScanFragment.TAG, args);
            }
        });

        // The lookup runs even when tagMacAddress is null. Whether the section shows is decided
        // afterwards, by both the mac and the summary.
        TagSummary tagSummary = TagStatusManager.get(mActivity).getTagSummary(v.tagMacAddress);
        // With a tag mac the button gets the detail label. Without one it gets the big link label,
        // and the tag section is hidden.
        if(v.tagMacAddress != null) {
            button.setText(com.talvario.drivewell.R.string.vehicle_detail_button);
        } else {
            button.setText(com.talvario.drivewell.R.string.tagLinkVehicleLinkBigButton);
            tagLayout.setVisibility(View.GONE);
        }

        // When a summary exists, the four tag rows are filled and the section is made visible,
        // which overrides a GONE set just above. new Date reads lastConnectionTs as epoch
        // milliseconds.
        if (tagSummary != null) {
            setRow(mFragmentView.findViewById (com.talvario.drivewell.R.id.mac), com.talvario.drivewell.R.string.tag_detail_mac, tagSummary.mac);
            setRow(mFragmentView.findViewById (com.talvario.drivewell.R.id.status), com.talvario.drivewell.R.string.tag_detail_status,
                    getString(tagSummary.isConnected?com.talvario.drivewell.R.string.tag_detail_connected:com.talvario.drivewell.R.string.tag_detail_not_connected));
            setRow(mFragmentView.findViewById (com.talvario.drivewell.R.id.last_connected), com.talvario.drivewell.R.string.tag_detail_last_connected, mDateTimeFormatter.format(new Date(tagSummary.lastConnectionTs)));
            setRow(mFragmentView.findViewById (com.talvario.drivewell.R.id.version), com.talvario.drivewell.R.string.tag_detail_version, tagSummary.getVersion());

            tagLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = com.talvario.drivewell.R.layout.fragment_vehicle_detail;
        mTitleResId = com.talvario.drivewell.R.string.menu_vehicles;
        mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title prefers make and model joined by a space, so make "Mk" and model "Md" give "Mk
        // Md" and model alone gives "Md". Failing that it uses the registration, then the
        // nickname, and otherwise the title is empty. Registration and nickname must be non-empty
        // to be used.
        StringBuilder sb = new StringBuilder();

        if (v.make != null) {
            sb.append(v.make);
        }
        if (v.model != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(v.model);
        }
        if (sb.length() == 0) {
            if (v.registration != null && ! v.registration.isEmpty()) {
                sb.append(v.registration);
            }
        }
        if (sb.length() == 0) {
            if (v.nickname != null && ! v.nickname.isEmpty()) {
                sb.append(v.nickname);
            }
        }

        mActivity.setActionBarTitle(sb.toString());
    }
}
