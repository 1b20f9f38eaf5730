package com.talvario.drivewell.cards;

import android.view.LayoutInflater;
import android.view.View;

import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;

/**
 * One card of the dashboard. The dashboard sets mActivity, mModel and mDashboard, then calls
 * createView; while the dashboard is resumed the card is registered on the event bus.
 */
public abstract class DashboardCardManager {
    public final int mLayoutResId;
    public DwApp mActivity;
    public Model mModel;
    public DwFragment mDashboard;
    public View mCardView;
    public boolean mRegistered;

    public DashboardCardManager(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    public DwApp getActivity() {
        return mActivity;
    }

    public View createView() {
        mCardView = LayoutInflater.from(mActivity).inflate(mLayoutResId, null, false);
        return mCardView;
    }

    public void onDashboardResumed() {
        if (!mRegistered) {
            BusProvider.BUS.register(this);
            mRegistered = true;
        }
    }

    public void onDashboardPaused() {
        if (mRegistered) {
            BusProvider.BUS.unregister(this);
            mRegistered = false;
        }
    }
}
