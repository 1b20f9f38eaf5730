package com.talvario.drivewell.widgets;

import android.content.Intent;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.CLog;

/**
 * Facebook features of the main activity. This build carries no Facebook SDK, so there is no
 * Facebook session: the user is never logged in and login is not offered.
 */
public class SocialFeatures {
    public static final String TAG = "SocialFeatures";
    public final DwApp mActivity;
    public boolean mStarted;

    public SocialFeatures(DwApp activity) {
        mActivity = activity;
    }

    public void onCreate() {
        CLog.v(TAG, "onCreate: no Facebook SDK in this build");
    }

    public void onStart() {
        mStarted = true;
    }

    public void onStop() {
        mStarted = false;
    }

    public void activateApp() {
        CLog.v(TAG, "activateApp: no Facebook SDK in this build");
    }

    public boolean isFacebookLoggedIn() {
        return false;
    }

    public void loginWithFacebook() {
        CLog.w(TAG, "Facebook login is not available in this build");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
