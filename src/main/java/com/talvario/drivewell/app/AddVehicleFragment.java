package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleType;

/**
 * Adds a vehicle: the form is set up by configureUI, the entered vehicle comes from getVehicle,
 * and a successful upsert goes back to the vehicle list.
 */
public class AddVehicleFragment extends DwFragment {
    public static final String TAG = "AddVehicleFragment";

    public StandardButtonHelper mButton;
    public EditText mNameEntry;
    public final Subscriber mSubscriber = new Subscriber();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.screen_add_vehicle;
        mTitleResId = R.string.add_vehicle_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout,
                R.id.standardButtonText, R.id.standardButtonLoading);
        mButton.setEnabled(false);
        configureUI();
        mButton.setOnClickListener(v -> {
            hideSoftKeyboard();
            mButton.setLoading(true);
            mModel.getVehicleTagsManager().upsertVehicle(getVehicle());
        });
    }

    /** A non-blank nickname is required. */
    public void configureUI() {
        mNameEntry = mFragmentView.findViewById(R.id.vehicleNameEntry);
        mNameEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public Vehicle getVehicle() {
        return new Vehicle(0, null, null, null, null, null, mNameEntry.getText().toString().trim(), 0,
                VehicleType.CAR, true, 0L, 0, null, null, null, null, false, null, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.bus.register(mSubscriber);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.bus.unregister(mSubscriber);
    }

    /** Registered separately, as the bus only sees methods declared by the registered class. */
    public class Subscriber {
        @Subscribe
        public void onUpsertVehicleResponse(UpsertVehicleResponse response) {
            if (!isAdded()) {
                return;
            }
            mButton.setLoading(false);
            if (response.isSuccess) {
                mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
                mActivity.onBackPressed();
            } else {
                mButton.setEnabled(true);
                toast(TAG, getString(R.string.network_error_body), Toast.LENGTH_LONG);
            }
        }
    }
}
