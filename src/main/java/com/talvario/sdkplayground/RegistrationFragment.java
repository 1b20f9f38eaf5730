/*
 * Specializes the shared registration screen with its own layout and title, and decides what
 * happens after the pre-registration reply. A successful reply either registers straight away or
 * moves on to the next page. A failed reply is shown in the fragment's error views, with its text
 * taken from the app server code tables.
 */
package com.talvario.sdkplayground;

import android.os.Bundle;

import app.text.TextHelper;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.PreregisterResponse;

public class RegistrationFragment extends com.talvario.drivewell.app.RegistrationFragment {

    public static com.talvario.sdkplayground.RegistrationFragment newInstance() {
        RegistrationFragment fragment = new com.talvario.sdkplayground.RegistrationFragment();
        CLog.v("RegistrationFragment", "RegistrationFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.v("RegistrationFragment", "onCreate of Reg");

        mLayoutResId = R.layout.registration;
        mTitleResId = R.string.menu_register;

    }

    @Override
    public void onPreregisterResponse(PreregisterResponse response) {
        TextHelper.logVerboseObject("onPreRegisterResponse ", response, "RegistrationFragment");
        // The loading state is cleared before any branch runs, so the button stops loading whether
        // the reply succeeded or failed.
        mButton.setLoading(false);

        if (response.isSuccess) {
            // Immediate registration happens only when the handle suffix is exactly "TRIAL" and
            // the helper reports "none" as the next page; register then gets registrationHelper.p
            // and a null second argument. Any other successful reply moves on to the next page.
            if ("TRIAL".equals(response.handleSuffix) && "none".equals(registrationHelper.getNextPageName())) {
                // No client-side password entry: Register immediately!
                mModel.getAccountManager().register(registrationHelper.p, null);
            } else {
                jumpToNextPage();
            }
        } else {
            // Passes the appserver error code and title arrays, plus network_error_body, so the
            // error layout, header and message views can show text that matches the failed
            // response.
            new ErrorCodeToErrorMessage<>("RegistrationFragment").showError(mActivity, response, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }
    }
}
