/*
 * Shows a trial-expired screen with an email-us button and an optional call-to-action button, and
 * leaves the screen once a refreshed profile shows the trial active again. While the fragment is
 * resumed and the user is authenticated, an inner subscriber is registered on the event bus and a
 * profile pull is requested. When a successful or cached Profile arrives with zero or more trial
 * days left, the subscriber pops the back stack and shows TabFragment. setupCallToAction and
 * callToAction are hooks that subclasses with a call-to-action button fill in.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Profile;

import com.squareup.otto.Subscribe;

public class TrialExpiredFragment extends DwFragment {

    public static final String TAG = "TrialExpiredFragment";

    class Subscriber {
        @Subscribe
        public void onProfileLoaded(Profile result) {
            // Failed profile results that are not cached are ignored, so the screen stays put.
            if (result.isSuccess || result.isCached()) {
                // Zero days remaining still counts as an active trial; only a negative count keeps
                // the screen.
                if (mModel.getAccountManager().getDaysRemainingInTrial() >= 0) {
                    CLog.i(TAG, null, "Trial no longer expired", null);
                    // restart
                    mActivity.popBackStack(true);
                    mActivity.showFragment("TabFragment");
                } else {
                    CLog.d(TAG, "Trial still expired");
                }
            }
        }
    }

    /**
     * Created in onCreate, and registered on the bus only between an authenticated onResume and
     * onPause.
     */
    public Subscriber mSubscriber;

    public static TrialExpiredFragment newInstance() {
        TrialExpiredFragment fragment = new TrialExpiredFragment();
        CLog.v(TAG, "TrialExpiredFragment newInstance");
        return fragment;
    }

    /**
     * Called once during configureUI, and only when the layout contains callToActionButton; it
     * does nothing here.
     */
    public void setupCallToAction() {}

    /**
     * Click handler for the call-to-action button; this version only logs an error, so subclasses
     * that show the button replace it.
     */
    public void callToAction() {
        CLog.e(TAG, "callToAction not overridden");
    }

    public void configureUI() {

        mFragmentView.findViewById(R.id.emailUsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TRIAL_EXPIRED));
            }
        });

        // The call-to-action button is optional in the layout, and when it is absent neither hook
        // runs.
        View view = mFragmentView.findViewById(R.id.callToActionButton);
        if (view != null) {
            setupCallToAction();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callToAction();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_trial_expired;
        mTitleResId = R.string.menu_trial_expired;
        mSubscriber = new Subscriber();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The early return mirrors onResume, which never registered the subscriber for an
        // unauthenticated user.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        BusProvider.bus.unregister(mSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        // Registering before the pull lets the Profile event it produces reach the subscriber.
        BusProvider.bus.register(mSubscriber);
        mActivity.getModel().getAccountManager().pullProfile(Delay.NONE, null);
    }
}
