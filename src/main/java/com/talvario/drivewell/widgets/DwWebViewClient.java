package com.talvario.drivewell.widgets;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvario.sdk.CLog;

/**
 * Shows marketing html pages in a dialog; links open outside the app (browser, mail, phone).
 */
public class DwWebViewClient extends WebViewClient {
    public static final String TAG = "DwWebViewClient";
    public final Context mContext;
    public AlertDialog mDialog;

    public DwWebViewClient(Context context) {
        mContext = context;
    }

    /**
     * A web view using this client with the html loaded (none when html is null).
     */
    public View buildWebView(String html) {
        DwWebView webView = new DwWebView(mContext);
        webView.setWebViewClient(this);
        webView.getSettings().setJavaScriptEnabled(true);
        if (html != null) {
            setHtml(webView, html);
        }
        return webView;
    }

    public void setHtml(View webView, String html) {
        ((WebView) webView).loadDataWithBaseURL("", html, "text/html; charset=UTF-8", "UTF-8", null);
    }

    public void showWebView(View webView, String tag) {
        CLog.v(TAG, "showWebView " + tag);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        mDialog = new AlertDialog.Builder(mContext)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                .create();
        mDialog.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return openExternally(request.getUrl());
    }

    public boolean openExternally(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            CLog.e(TAG, "no app for " + uri);
            return false;
        }
    }
}
