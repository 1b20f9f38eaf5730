/*
 * Landing screen that sends the user to registration or to PIN login, and makes links in the terms
 * and privacy text tappable. The action bar is hidden while the screen is resumed and shown again
 * when it stops. A version string is shown in non-release builds, or when mForceShowVersionString
 * is set. Screen analytics are logged as visible on resume and hidden on pause.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.CLog;

public class WelcomeFragment extends DwFragment implements View.OnClickListener {
    public static final String TAG = "WelcomeFragment";

    public TextView mLoginTextView;

    public Button mRegisterButton;

    /**
     * When true, the version string is shown even in release mode; nothing here sets it.
     */
    public boolean mForceShowVersionString = false;

    public final AppAnalyticsScreenDw SCREEN = AppAnalyticsScreenDw.WELCOME_SCREEN;

    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        CLog.v(TAG, "WelcomeFragment newInstance");
        return fragment;
    }

    public WelcomeFragment() {
        // The layout id is set in the constructor, before any lifecycle callback runs.
        mLayoutResId = R.layout.fragment_welcome;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = mFragmentView;

        // Both buttons route to this fragment's onClick, which dispatches on the view id.
        rootView.findViewById(R.id.register).setOnClickListener(this);
        rootView.findViewById(R.id.login).setOnClickListener(this);

        TextView tosPP = (TextView)rootView.findViewById(R.id.welcomeTosPrivacyPolicy);
        // The null check lets layouts without this text work; LinkMovementMethod makes links in
        // the text respond to taps.
        if (tosPP != null) {
            tosPP.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        if (v.getId() == R.id.register) {
            mActivity.showFragment("RegistrationFragment");

        } else if (v.getId() == R.id.login) {
            mActivity.showFragment("LoginRequestPinFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleResId = R.string.menu_welcome;
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden here and shown again in onStop, so screens that follow this one get the action
        // bar back.
        mActivity.getSupportActionBar().hide();

        CLog.v(TAG, "onResume()");

        // For example, a release build with the flag false skips this block, and the version view
        // keeps its layout visibility.
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String version = mConfig.getProdVersionOrDev();
            TextView vt = (TextView)mFragmentView.findViewById(R.id.welcomeVersionTextView);
            vt.setText(version);
            vt.setVisibility(View.VISIBLE);
        }

        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.getSupportActionBar().show();
    }
}
