package com.talvario.drivewell.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.sdk.util.Sp;

/**
 * Lockout for a background restriction that the user may dismiss: opens the app's settings to lift
 * it, or dismisses it until the next pause re-arms it.
 */
public class DismissibleLockoutFragment extends DwRxFragment {
    public static final String TAG = "DismissibleLockoutFragment";
    public static final String ARG_RESTRICTION_STATUS = "RESTRICTION_STATUS";
    public static final String ARG_USER_INITIATED = "USER_INITIATED";

    public static DwFragment newInstance(int restrictionStatusCode, boolean isUserInitiated) {
        DismissibleLockoutFragment fragment = new DismissibleLockoutFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RESTRICTION_STATUS, restrictionStatusCode);
        args.putBoolean(ARG_USER_INITIATED, isUserInitiated);
        fragment.setArguments(args);
        return fragment;
    }

    public DismissibleLockoutFragment() {
        mLayoutResId = R.layout.screen_dismissible_lockout;
    }

    @Override
    public void configureUI() {
        mFragmentView.findViewById(R.id.screen_lockout_settings).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", mActivity.getPackageName(), null))));
        mFragmentView.findViewById(R.id.screen_lockout_dismiss).setOnClickListener(v -> dismiss());
        mFragmentView.findViewById(R.id.screen_lockout_dismiss).setVisibility(
                mActivity.isBackgroundRestrictionLockoutDismissible() ? View.VISIBLE : View.GONE);
    }

    public void dismiss() {
        Sp.get(mActivity).edit().putBoolean(DwApp.PREF_SHOW_RESTRICTION_LOCKOUT, false).apply();
        mActivity.popBackStack(false);
    }
}
