/*
 * Replaces the base add-vehicle form with a simpler one of name, make and model fields.
 * configureUI binds the three fields and watches only the name, so each name edit enables mButton
 * exactly when validateOnChanged passes. getVehicle reads all three fields, so configureUI must
 * have run first or the fields are still null.
 */
package com.talvario.sdkplayground;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.util.StringUtils;
import com.talvario.drivewell.R;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleType;

public class AddVehicleFragment extends com.talvario.drivewell.app.AddVehicleFragment {
    public static AddVehicleFragment newInstance() {
        AddVehicleFragment fragment = new AddVehicleFragment();
        return fragment;
    }

    public EditText mName, mMake, mModel;

    @Override
    public void configureUI() {
        View view = mFragmentView;
        mName = (EditText) view.findViewById(R.id.vehicleNameEntry);
        mName.addTextChangedListener(tw);
        mMake = (EditText) view.findViewById(R.id.vehicleMakeEntry);
        mModel = (EditText) view.findViewById(R.id.vehicleModelEntry);
    }


    @Override
    public Vehicle getVehicle() {
        boolean verified = true;
        // Blank make or model, as judged by StringUtils.isBlank, becomes null, while the name is
        // passed untrimmed as typed; verified is always true.
        Vehicle v = new Vehicle(0, null, null, null,
                !StringUtils.isBlank(mMake.getText().toString()) ? mMake.getText().toString() : null,
                !StringUtils.isBlank(mModel.getText().toString()) ? mModel.getText().toString() : null,
                mName.getText().toString(), 0, VehicleType.CAR, verified, 0l, 0, null, null, null, null, false, null, null, null);
        return v;
    }


    public TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mButton.setEnabled( validateOnChanged());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // a non-blank name is required
    public boolean validateOnChanged() {
        // Trimming means a name of only spaces leaves the button disabled.
        String newString = mName.getText().toString().trim();
        return newString.length()>=1;
    }


}
