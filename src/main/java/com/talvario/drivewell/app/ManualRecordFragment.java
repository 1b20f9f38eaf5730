package com.talvario.drivewell.app;

import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.sdk.ExternalTripManager;
import com.talvario.sdk.types.ExternalTripCallback;
import com.talvario.sdk.types.InvalidDriveIdException;

/**
 * Diagnostics: starts and stops a trip recording by hand.
 */
public class ManualRecordFragment extends DwRxFragment {

    public static DwFragment newInstance() {
        return new ManualRecordFragment();
    }

    public ManualRecordFragment() {
        mLayoutResId = R.layout.screen_manual_record;
        mTitleResId = R.string.manual_record_title;
    }

    @Override
    public void configureUI() {
        final ExternalTripManager trips = ExternalTripManager.get(mActivity);
        mFragmentView.findViewById(R.id.screen_manual_start).setOnClickListener(v -> {
            try {
                trips.startTrip(null, new ResultToast(R.string.manual_record_started));
            } catch (InvalidDriveIdException e) {
                toast(TAG, e.getMessage(), Toast.LENGTH_LONG);
            }
        });
        mFragmentView.findViewById(R.id.screen_manual_stop).setOnClickListener(v ->
                trips.stopTrip(new ResultToast(R.string.manual_record_stopped)));
    }

    /** Reports the outcome of a request on the main thread. */
    public class ResultToast extends ExternalTripCallback {
        public final int mSuccessResId;

        public ResultToast(int successResId) {
            mSuccessResId = successResId;
        }

        @Override
        public void onSuccess() {
            mActivity.runOnUiThread(() -> toast(TAG, mActivity.getString(mSuccessResId), Toast.LENGTH_SHORT));
        }

        @Override
        public void onError(String message) {
            mActivity.runOnUiThread(() -> toast(TAG, message, Toast.LENGTH_LONG));
        }
    }
}
