package com.talvario.drivewell.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;
import com.talvario.sdk.Model;

/**
 * Shows one badge: its image, title and text (achieved) or summary (not yet achieved).
 */
public class BadgeDialog extends DialogFragment {
    public static final String ARG_TITLE = "title";
    public static final String ARG_TEXT = "text";
    public static final String ARG_URL = "url";
    public static final String ARG_SUMMARY = "summary";
    public static final String ARG_ACHIEVED = "achieved";
    public static final String ARG_SHARE = "share";

    public static BadgeDialog newInstance(String title, String text, String achievedUrl, String summary,
                                          boolean achieved, Context context, Model model, boolean share) {
        BadgeDialog dialog = new BadgeDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TEXT, text);
        args.putString(ARG_URL, achievedUrl);
        args.putString(ARG_SUMMARY, summary);
        args.putBoolean(ARG_ACHIEVED, achieved);
        args.putBoolean(ARG_SHARE, share);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireActivity();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        boolean achieved = args.getBoolean(ARG_ACHIEVED);
        String url = args.getString(ARG_URL);
        if (!TextUtils.isEmpty(url)) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setAlpha(achieved ? 1f : 0.3f);
            Picasso.with(context).load(url).into(image);
            content.addView(image);
        }
        TextView body = new TextView(context);
        String text = achieved ? args.getString(ARG_TEXT) : args.getString(ARG_SUMMARY);
        body.setText(text != null ? text : "");
        content.addView(body);
        return new AlertDialog.Builder(context)
                .setTitle(args.getString(ARG_TITLE))
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                .create();
    }
}
