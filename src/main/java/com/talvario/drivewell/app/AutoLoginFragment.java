/*
 * Shows a screen that signs the user in from a link's query parameters by sending an email and an
 * auth code to the account manager's PIN authentication. The link arrives as the fragment argument
 * set by newInstance. onActivityCreated reads it and either starts authentication or shows an
 * error dialog. A failed response reaches onAuthPinResponse, which shows the same dialog, and
 * dismissing that dialog sends the host activity to the welcome fragment. The action bar stays
 * hidden while this screen is resumed.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import app.text.TextHelper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;

import com.squareup.otto.Subscribe;

public class AutoLoginFragment extends  DwFragment{

    public static final String TAG = "AutoLoginFragment";
    public static final String DATA = "data";
    public static final String EMAIL = "email";
    public static final String AUTH_CODE = "auth_code";


    public static AutoLoginFragment newInstance(Uri data) {
        AutoLoginFragment dwFragment = new AutoLoginFragment();
        Bundle args = new Bundle();
        args.putParcelable(DATA, data);
        dwFragment.setArguments(args);
        return dwFragment;
    }

    public AutoLoginFragment() {
        mLayoutResId = R.layout.fragment_auto_login;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getArguments() != null) {
            Uri data = getArguments().getParcelable(DATA);
            if(data != null) {
                // Lowercase parameter names are tried first, then all-uppercase ones, so both
                // email and EMAIL work; a mixed-case name such as Email is not found.
                String email = data.getQueryParameter(EMAIL);
                if (email == null) {
                    email = data.getQueryParameter(EMAIL.toUpperCase());
                }
                String authCode = data.getQueryParameter(AUTH_CODE);
                if(authCode == null) {
                    authCode = data.getQueryParameter(AUTH_CODE.toUpperCase());
                }

                // Both values must be present; if either is missing, the error path runs and no
                // request is made.
                if(email != null && authCode != null) {
                    CLog.i(TAG, null, "Auto login", null);

                    AuthPinRequest authPinRequest = new AuthPinRequest(authCode).withEmail(email);
                    // Nothing is returned here and a null second argument is passed; this fragment
                    // learns the outcome through the onAuthPinResponse subscriber.
                    mActivity.getModel().getAccountManager().authenticatePin(authPinRequest, null);
                } else {
                    showErrorMessage();
                    CLog.w(TAG, "Auto login: missing parameters", null);
                }
            } else {
                CLog.w(TAG, "Auto login: missing data", null);
                showErrorMessage();
            }
        } else {
            CLog.w(TAG, "Auto login: null arguments", null);
            showErrorMessage();
        }
    }

    private void showErrorMessage() {
        DialogFragment dialog = new ErrorDialogFragment();
        dialog.show(getFragmentManager(), "ErrorDialogFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
       // Hidden on resume and shown again in onPause, so the bar is back for whichever screen
       // follows.
       mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.getSupportActionBar().show();
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse authPinResponse) {
        TextHelper.logWarnObject("onAuthPinResponse ", authPinResponse, TAG, null);
        // Only failure is handled here; on success nothing in this fragment moves on.
        if(!authPinResponse.isSuccess) {
            showErrorMessage();
        }
    }


    /**
     * However it is dismissed, by the OK button or otherwise, onDismiss routes the activity to the
     * welcome fragment.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public static final String TAG = "ErrorDialogFragment";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.auto_authorization_failed);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((DwApp) getActivity()).showFragment("WelcomeFragment");
        }
    }
}
