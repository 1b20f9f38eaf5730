package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment whose work runs off the main thread: results come back on the main thread and the
 * subscriptions end with the view. Also shows rows, marketing pages and acknowledge dialogs.
 */
public abstract class DwRxFragment extends DwFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    public abstract void configureUI();

    public <T> void backgroundResult(Callable<T> work, Consumer<T> onResult, Consumer<Throwable> onError) {
        addScreenDisposable(Single.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError));
    }

    /** Reloads the user's groups, then hands the manager over on the main thread. */
    public void synchFamily(Consumer<GroupManager> onSynched) {
        backgroundResult(() -> {
            GroupManager.get().refresh();
            return GroupManager.get();
        }, onSynched, t -> errorAcknowledgeDialog(t, R.string.network_error_body));
    }

    public void acknowledgeDialog(int titleResId, int messageResId) {
        if (!isAdded()) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public void errorAcknowledgeDialog(Throwable t, int messageResId) {
        CLog.e(TAG, getString(messageResId), t);
        acknowledgeDialog(R.string.sorry, messageResId);
    }

    /** Fills the screen_list layout; its empty text shows when there are no rows. */
    public void showRows(List<? extends CharSequence> rows) {
        ListView list = mFragmentView.findViewById(R.id.screen_list);
        list.setEmptyView(mFragmentView.findViewById(R.id.screen_list_empty));
        list.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, rows));
    }

    /** Shows the marketing material of the handle (HTML text or url) in the screen_web view. */
    public void showMarketing(String handle) {
        WebView webView = mFragmentView.findViewById(R.id.screen_web);
        MarketingMaterial material = mMarketing.resolve(handle);
        if (material != null && material.text != null) {
            webView.loadDataWithBaseURL("", material.text, "text/html; charset=UTF-8", "UTF-8", null);
        } else if (material != null && material.url != null) {
            webView.loadUrl(material.url);
        } else {
            webView.loadDataWithBaseURL("", getString(R.string.screen_no_data), "text/html; charset=UTF-8", "UTF-8", null);
        }
    }
}
