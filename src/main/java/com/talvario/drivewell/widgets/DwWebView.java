package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view for marketing html; text zoom follows the system font scale.
 */
public class DwWebView extends WebView {

    public DwWebView(Context context) {
        super(context);
        init();
    }

    public DwWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DwWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float scale = getResources().getConfiguration().fontScale;
        getSettings().setTextZoom(Math.round(100 * scale));
        setBackgroundColor(0);
    }
}
