package com.talvario.drivewell.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.compat.activity.BaseActivity;

import com.talvario.drivewell.R;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Profile;

/**
 * Activity holding the app's Model (the application's AppModel). The model is started while at
 * least one such activity is started, and sees the resume/pause of each.
 */
public class AppModelActivity extends BaseActivity {
    public static int sStartedActivities = 0;

    public Profile mProfile;

    public Model getModel() {
        return ((DwApplication) getApplication()).getModel();
    }

    public boolean isMilesPreferred() {
        return AppPrefs.get(this).getBoolean("show_miles_preference", false);
    }

    public boolean isShareEnabled() {
        return getResources().getBoolean(R.bool.isShareEnabled);
    }

    /** The app's own preferences. */
    public SharedPreferences getSharedPreferences() {
        return AppPrefs.get(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sStartedActivities++ == 0) {
            getModel().onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getModel().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getModel().onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (--sStartedActivities == 0) {
            getModel().onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getModel().onSaveInstanceState(outState);
    }
}
