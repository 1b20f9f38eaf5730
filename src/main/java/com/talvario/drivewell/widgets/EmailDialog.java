package com.talvario.drivewell.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;

/**
 * Asks for the user's email address and saves it to the profile; the new profile then arrives on
 * the event bus.
 */
public class EmailDialog extends DialogFragment {
    public static final String TAG = "EmailDialog";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_TITLE = "title";
    public static final String ARG_NEGATIVE = "negative";

    public AppModelActivity mActivity;

    public static EmailDialog newInstance(AppModelActivity activity, String message, String title, String negativeText) {
        EmailDialog dialog = new EmailDialog();
        dialog.mActivity = activity;
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_NEGATIVE, negativeText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mActivity == null && getActivity() instanceof AppModelActivity) {
            mActivity = (AppModelActivity) getActivity();
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(R.string.uidata_email_hint);
        input.addTextChangedListener(new EmailScrubbingTextWatcher(input));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> saveEmail(input.getText().toString().trim()))
                .setNegativeButton(args.getString(ARG_NEGATIVE, getString(android.R.string.cancel)), (d, w) -> d.dismiss());
        if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        return builder.create();
    }

    public void saveEmail(String email) {
        if (mActivity == null) {
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(mActivity, R.string.uidata_invalid_email, Toast.LENGTH_LONG).show();
            return;
        }
        Gson gson = new Gson();
        Profile profile = mActivity.mProfile != null
                ? gson.fromJson(gson.toJson(mActivity.mProfile), Profile.class) : new Profile();
        profile.email = email;
        mActivity.getModel().getAccountManager().pushProfile(profile,
                result -> CLog.i(TAG, null, "email saved: " + (result != null && result.isSuccess), null));
    }
}
