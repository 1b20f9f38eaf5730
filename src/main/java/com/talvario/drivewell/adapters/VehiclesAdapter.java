package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.sdk.types.Vehicle;

import java.util.ArrayList;

/**
 * List of the user's vehicles. A row shows the vehicle's name and registration; where the
 * registration may be edited, the row's edit button changes it and passes the vehicle to the
 * listener.
 */
public class VehiclesAdapter extends ArrayAdapter<Vehicle> {

    /**
     * Receives a vehicle changed in a row.
     */
    public interface EditVehicleListener {
        void onVehicleEdited(Vehicle vehicle);
    }

    public final EditVehicleListener mListener;
    public final boolean mIsRegistrationEditable;
    public int listItemResource = R.layout.item_vehicle;

    public VehiclesAdapter(Context context, EditVehicleListener listener, boolean isRegistrationEditable) {
        super(context, 0, new ArrayList<Vehicle>());
        mListener = listener;
        mIsRegistrationEditable = isRegistrationEditable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(listItemResource, parent, false);
        Vehicle vehicle = getItem(position);
        TextView title = cell.findViewById(R.id.item_vehicle_title);
        TextView body = cell.findViewById(R.id.item_vehicle_body);
        Button editButton = cell.findViewById(R.id.item_vehicle_edit);
        if (title != null) {
            title.setText(getVehicleTitle(vehicle));
        }
        setBodyTextAndUpdateClickListener(getContext(), vehicle, editButton, title, body);
        updateCellClickListener(getContext(), vehicle, cell);
        return cell;
    }

    /**
     * Nickname, else make and model, else registration.
     */
    public String getVehicleTitle(Vehicle vehicle) {
        if (!TextUtils.isEmpty(vehicle.nickname)) {
            return vehicle.nickname;
        }
        String makeModel = ((vehicle.make != null ? vehicle.make : "") + " " + (vehicle.model != null ? vehicle.model : "")).trim();
        if (!makeModel.isEmpty()) {
            return makeModel;
        }
        return vehicle.registration != null ? vehicle.registration : "";
    }

    public void setBodyTextAndUpdateClickListener(Context context, Vehicle vehicle, Button editButton,
                                                  TextView title, TextView body) {
        if (body != null) {
            body.setText(vehicle.registration != null ? vehicle.registration : "");
        }
        if (editButton == null) {
            return;
        }
        editButton.setVisibility(mIsRegistrationEditable ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(mIsRegistrationEditable ? v -> showEditRegistrationDialog(context, vehicle) : null);
    }

    public void showEditRegistrationDialog(Context context, Vehicle vehicle) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(vehicle.registration);
        new AlertDialog.Builder(context)
                .setTitle(R.string.uidata_edit_registration)
                .setView(input)
                .setPositiveButton(R.string.uidata_save, (d, w) -> {
                    vehicle.registration = input.getText().toString().trim();
                    if (mListener != null) {
                        mListener.onVehicleEdited(vehicle);
                    }
                    notifyDataSetChanged();
                })
                .setNegativeButton(R.string.uidata_cancel, (d, w) -> d.dismiss())
                .show();
    }

    /**
     * A row opens the vehicle's details.
     */
    public void updateCellClickListener(final Context context, final Vehicle vehicle, View cell) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("vehicle", vehicle);
        cell.setOnClickListener(v -> {
            if (context instanceof TabActivity) {
                ((TabActivity) context).showFragment("VehicleDetailFragment", bundle);
            }
        });
    }
}
