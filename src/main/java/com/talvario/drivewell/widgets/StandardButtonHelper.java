package com.talvario.drivewell.widgets;

import android.view.View;
import android.widget.TextView;

/**
 * The app's standard button: a clickable layout holding a label and a progress indicator that
 * replaces the label while loading.
 */
public class StandardButtonHelper {
    public final View mLayout;
    public final TextView mText;
    public final View mLoading;
    public boolean mEnabled = true;
    public boolean mLoadingState;

    public StandardButtonHelper(View root, int layoutId, int textId, int loadingId) {
        mLayout = root.findViewById(layoutId);
        mText = root.findViewById(textId);
        mLoading = root.findViewById(loadingId);
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mLayout.setOnClickListener(listener);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        mLayout.setEnabled(enabled && !mLoadingState);
        mLayout.setAlpha(enabled ? 1f : 0.5f);
        if (mText != null) {
            mText.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * While loading the label is hidden and clicks are ignored.
     */
    public void setLoading(boolean loading) {
        mLoadingState = loading;
        if (mLoading != null) {
            mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (mText != null) {
            mText.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }
        mLayout.setEnabled(mEnabled && !loading);
    }

    public void performClick() {
        if (mEnabled && !mLoadingState) {
            mLayout.performClick();
        }
    }

    public void setVisibility(int visibility) {
        mLayout.setVisibility(visibility);
    }
}
