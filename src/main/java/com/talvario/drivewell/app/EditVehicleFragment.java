/*
 * Edits a single property of a vehicle and saves the result through the vehicle tags manager. The
 * fragment arguments choose the vehicle and the field key. onCreate reads them, onActivityCreated
 * decides whether the field is required and builds the text watcher, and configureUI fills the
 * label and input and wires the save button. Saving writes the typed text into the shared mVehicle
 * object and sends an upsert. The response comes back on the event bus while the fragment is
 * resumed: success pops the back stack, and failure shows a snackbar and lets the user retry.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.google.android.material.snackbar.Snackbar;

import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

public class EditVehicleFragment extends DwFragment {

    public static final String TAG = "EditVehicleFragment";
    /**
     * Argument keys written by newInstance(Vehicle, String) and read back in onCreate.
     */
    public static final String ARG_VEHICLE = "vehicle";
    public static final String ARG_VEHICLE_EDIT_FIELD = "vehicle_edit_field";

    /**
     * The same instance is changed in place by getVehicle and is the object sent for upsert.
     */
    public Vehicle mVehicle;
    /**
     * One of the field key constants below; it selects which property is shown, labelled, compared
     * and written.
     */
    public String mVehicleField;
    /**
     * Value shown when the screen opens. The watcher compares input against it, and a back press
     * restores it into mVehicle.
     */
    public String mVehicleFieldInitialValue;
    public TextView mVehicleInputLabel;
    public TextView mVehicleFieldTextView;
    public StandardButtonHelper mButton;
    public TextWatcher mTextWatcher;
    /**
     * True when the field key is listed in the required_vehicle_fields resource array; a blank
     * entry then keeps saving disabled.
     */
    public boolean isRequired = false;

    /**
     * Field keys matched by the switches in setVehicleFieldInitialValues and getVehicle. Any other
     * key falls to the default branch and leaves the label, the initial value and the vehicle
     * unchanged.
     */
    public static final String NICKNAME = "nickname";
    public static final String MAKE = "make";
    public static final String MODEL = "model";
    public static final String VIN = "vin";
    public static final String REGISTRATION = "registration";

    /**
     * Kept as one instance in mSubscriber so the same object is registered in onResume and
     * unregistered in onPause; responses are delivered only while the fragment is resumed.
     */
    class Subscriber {

        @SuppressWarnings("unused")
        @Subscribe
        public void onUpsertVehicleResponse(UpsertVehicleResponse response) {

            // A response arriving after detach is dropped, because both handlers touch views and
            // the activity.
            if (!isAdded()) {
                return;
            }

            // Loading is cleared for both outcomes, but the button is re-enabled only on failure.
            mButton.setLoading(false);
            if (response.isSuccess) {
                onUpsertVehicleSuccess(response);
            } else {
                onUpsertVehicleFailure(response);
            }
        }
    }

    public Subscriber mSubscriber;

    public static EditVehicleFragment newInstance() {
        return new EditVehicleFragment();
    }

    /**
     * Packs the vehicle and field key into arguments so onCreate can read them back after the
     * fragment is recreated.
     */
    public static EditVehicleFragment newInstance(Vehicle vehicle, String vehicleField) {
        EditVehicleFragment fragment = new EditVehicleFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, vehicle);
        args.putString(ARG_VEHICLE_EDIT_FIELD, vehicleField);
        fragment.setArguments(args);

        CLog.v(TAG, "EditVehicleFragment newInstance");
        return fragment;
    }

    public EditVehicleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the no-argument newInstance, mVehicle and mVehicleField stay null and configureUI
        // skips the initial values.
        if (getArguments() != null) {
            mVehicle = getArguments().getParcelable(ARG_VEHICLE);
            mVehicleField = getArguments().getString(ARG_VEHICLE_EDIT_FIELD);
        }

        mLayoutResId = R.layout.fragment_edit_vehicle;
        mTitleResId = R.string.edit_vehicle_title;
        mSubscriber = new Subscriber();
    }

    @Override
    public boolean onBackPressed() {
        hideSoftKeyboard();
        mVehicle = getVehicle(true);
        mVehicleFieldTextView.removeTextChangedListener(mTextWatcher);
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mActivity != null) {
            String[] requiredVehicleFields = mActivity.getResources().getStringArray(R.array.required_vehicle_fields);
            List<String> requiredVehicleFieldsList = Arrays.asList(requiredVehicleFields);

            // A field key missing from the array, including a null key, gives false.
            isRequired = requiredVehicleFieldsList.contains(mVehicleField);
        }

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null initial value counts as "". For example, initial "Car" and typed "Car "
                // trim to equal strings, so saving stays disabled. For a required field with typed
                // "   ", the trimmed text is empty, so saving stays disabled. Typing "Van" enables
                // saving.
                String initialValue = mVehicleFieldInitialValue == null ? "" : mVehicleFieldInitialValue;
                mButton.setEnabled((!s.toString().trim().equals(initialValue)) && !(isRequired && TextUtils.isEmpty(s.toString().trim())));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // Must run after the watcher is built, because configureUI attaches mTextWatcher to the
        // input.
        configureUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setDisplayHomeAsUpEnabled(true);
        BusProvider.BUS.register(mSubscriber);
        analyticsLogger.logAnalytics(AppAnalyticsScreenDw.EDIT_VEHICLE_SCREEN, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.BUS.unregister(mSubscriber);
        analyticsLogger.logAnalytics(AppAnalyticsScreenDw.EDIT_VEHICLE_SCREEN, false);
    }

    public void configureUI() {

        mButton = new StandardButtonHelper(mFragmentView, R.id.vehicleSaveButton,  R.id.saveVehicleText, R.id.saveVehicleLoading);
        // Starts disabled; only the watcher enables it, after the text really changes.
        mButton.setEnabled(false);
        mButton.setOnClickListener(
                view -> {
                    if (!isAdded()) { //no-op if fragment is no longer attached to an activity
                        return;
                    }

                    hideSoftKeyboard();

                    // Copies the raw, untrimmed input into mVehicle and returns that same object.
                    Vehicle vehicle = getVehicle(false);

                    //gray out button after user click
                    mButton.setEnabled(false);
                    // The loading state stays until the bus delivers an UpsertVehicleResponse.
                    mButton.setLoading(true);

                    mModel.getVehicleTagsManager().upsertVehicle(vehicle);
                }
        );

        mVehicleInputLabel = mFragmentView.findViewById(R.id.vehicleInputLabel);

        // If the key or label view is null, the initial value stays null and the input starts
        // empty.
        if (mVehicleField != null && mVehicleInputLabel != null) {
            setVehicleFieldInitialValues();
        }

        mVehicleFieldTextView = mFragmentView.findViewById(R.id.vehicleDetailEntry);
        // Text is set before the watcher is attached, so filling in the initial value does not run
        // onTextChanged.
        mVehicleFieldTextView.setText(mVehicleFieldInitialValue);
        mVehicleFieldTextView.addTextChangedListener(mTextWatcher);
    }


    private void setVehicleFieldInitialValues(){
        switch (mVehicleField){
            case REGISTRATION:
                mVehicleFieldInitialValue = filterRegistrationForDisplay();
                mVehicleInputLabel.setText(R.string.vehicle_edit_registration_label);
                break;

            case NICKNAME:
                mVehicleFieldInitialValue = mVehicle.nickname;
                mVehicleInputLabel.setText(R.string.vehicle_edit_nickname_label);
                break;

            case MAKE:
                mVehicleFieldInitialValue = mVehicle.make;
                mVehicleInputLabel.setText(R.string.vehicle_edit_make_label);
                break;

            case MODEL:
                mVehicleFieldInitialValue = mVehicle.model;
                mVehicleInputLabel.setText(R.string.vehicle_edit_model_label);
                break;

            case VIN:
                mVehicleFieldInitialValue = mVehicle.vin;
                mVehicleInputLabel.setText(R.string.vehicle_edit_vin_label);
                break;

            default:
                break;

        }
    }

    public String filterRegistrationForDisplay() {
        // The registration is returned unchanged.
        return mVehicle.registration;
    }

    /**
     * With isGettingOldValue true, the field is restored to its initial value (the back-press
     * path). With false, it takes the current input text (the save path). In both cases mVehicle
     * is changed and returned.
     */
    public Vehicle getVehicle(boolean isGettingOldValue){
        switch (mVehicleField){
            case REGISTRATION:
                mVehicle.registration = isGettingOldValue ? mVehicleFieldInitialValue : mVehicleFieldTextView.getText().toString();
                break;

            case NICKNAME:
                mVehicle.nickname = isGettingOldValue ? mVehicleFieldInitialValue : mVehicleFieldTextView.getText().toString();
                break;

            case MAKE:
                mVehicle.make = isGettingOldValue ? mVehicleFieldInitialValue : mVehicleFieldTextView.getText().toString();
                break;

            case MODEL:
                mVehicle.model = isGettingOldValue ? mVehicleFieldInitialValue : mVehicleFieldTextView.getText().toString();
                break;

            case VIN:
                mVehicle.vin = isGettingOldValue ? mVehicleFieldInitialValue : mVehicleFieldTextView.getText().toString();
                break;

            default:
                break;
        }

        return mVehicle;
    }

    private void onUpsertVehicleSuccess(final UpsertVehicleResponse response) {
        // The watcher is detached before leaving, as on the back-press path.
        mVehicleFieldTextView.removeTextChangedListener(mTextWatcher);
        mActivity.popBackStack(false);
    }

    private void onUpsertVehicleFailure(final UpsertVehicleResponse response) {
        Snackbar snackbar = Snackbar.make(mFragmentView,
                R.string.vehicle_edit_fail_toast,
                Snackbar.LENGTH_LONG);
        snackbar.show();
        CLog.v(TAG, "onUpsertVehicleFailure: " + response);
        // mVehicle already holds the typed value, so re-enabling the button lets the same edit be
        // resent.
        mButton.setEnabled(true);
    }
}
