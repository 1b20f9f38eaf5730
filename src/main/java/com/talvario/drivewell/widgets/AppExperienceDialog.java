package com.talvario.drivewell.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;

import org.json.JSONObject;

/**
 * Asks a happy user to rate the app in the store, or to send feedback instead. Its thresholds
 * come from the "app_experience" config object.
 */
public class AppExperienceDialog extends DialogFragment {
    public static final String TAG = "AppExperienceDialog";
    public static final String CONFIG_KEY = "app_experience";

    /**
     * The config object, or null when none is set or it is not JSON.
     */
    public JSONObject getSubConfig(Context context) {
        String value = ConfigUtils.getConfigValue(CONFIG_KEY, "");
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            CLog.e(TAG, "bad app experience config " + value, e);
            return null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireActivity();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.uidata_app_experience_title)
                .setMessage(R.string.uidata_app_experience_message)
                .setPositiveButton(R.string.uidata_app_experience_yes, (d, w) -> openStore(context))
                .setNeutralButton(R.string.uidata_app_experience_feedback, (d, w) -> {
                    if (getActivity() instanceof DwApp) {
                        ((DwApp) getActivity()).showFragment("ContactUsByEmailFragment",
                                ContactUsByEmailFragment.newInstance(FeedbackSource.FEEDBACK_POPUP));
                    }
                })
                .setNegativeButton(R.string.uidata_app_experience_later, (d, w) -> d.dismiss())
                .create();
    }

    public static void openStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CLog.e(TAG, "no store app");
        }
    }
}
