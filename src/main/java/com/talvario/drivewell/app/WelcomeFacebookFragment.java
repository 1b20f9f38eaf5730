package com.talvario.drivewell.app;

import android.os.Bundle;

import com.talvario.drivewell.R;

/**
 * Welcome screen with an extra "continue with Facebook" button next to register and login.
 */
public class WelcomeFacebookFragment extends WelcomeFragment {

    public static WelcomeFacebookFragment newInstance() {
        return new WelcomeFacebookFragment();
    }

    public WelcomeFacebookFragment() {
        mLayoutResId = R.layout.screen_welcome_facebook;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentView.findViewById(R.id.screen_facebook_login).setOnClickListener(v -> mActivity.loginWithFacebook());
    }
}
