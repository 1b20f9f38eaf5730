/*
 * Shows the fleet welcome screen with a login link and a terms and privacy text whose links are
 * clickable. The action bar is hidden in onResume and shown again in onStop, so it is hidden only
 * while this screen is visible. Outside release mode, or when mForceShowVersionString is set, the
 * version string is shown. Taps on the login or register views are sent to onClick, which opens
 * the matching fragment.
 */
package com.talvario.sdkplayground;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.sdk.CLog;

public class FleetWelcomeFragment extends DwFragment implements View.OnClickListener {
    public static final String TAG = "WelcomeFragment";

    public Button mRegisterButton;
    public TextView mLoginTextView;
    public boolean mForceShowVersionString = false;


    /**
     * The layout id is set in the constructor, before any lifecycle callback runs, while the title
     * is set in onCreate.
     */
    public FleetWelcomeFragment() {
        mLayoutResId = R.layout.fragment_welcome_fleet;
    }

    public static FleetWelcomeFragment newInstance() {
        FleetWelcomeFragment fragment = new FleetWelcomeFragment();
        CLog.v(TAG, "FleetWelcomeFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleResId = R.string.menu_welcome;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

// Only the login view is given this listener here, so the register branch in onClick runs only if
// something else registers this fragment for that view.
View loginTextView = mFragmentView.findViewById(R.id.login);
loginTextView.setOnClickListener(this);

        TextView tosPPText = (TextView)mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
        // The null check lets layouts without the terms and privacy text reuse this fragment;
        // LinkMovementMethod makes the links in that text tappable.
        if (tosPPText != null) {
            tosPPText.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the show() call in onStop.
        mActivity.getSupportActionBar().hide();
        CLog.v(TAG, "onResume()");
        // The version is shown on any non-release build, or on a release build when
        // mForceShowVersionString is true; otherwise its view keeps the layout's visibility.
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String verString = mConfig.getProdVersionOrDev();
            TextView version = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
            version.setText(verString);
            version.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
    }

    /**
     * Views other than register and login are ignored after logging.
     */
    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        if(v.getId() == R.id.register) {
            mActivity.showFragment("RegistrationFragment");
        } else if (v.getId() == R.id.login) {
            mActivity.showFragment("LoginRequestPinFragment");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reverses the hide in onResume, so screens shown after this one get the action bar back.
        mActivity.getSupportActionBar().show();
    }
}
