package com.talvario.drivewell.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;

/**
 * Header card with the company branding (background colour or image) and the user's photo and
 * name. Its colours come from the "branding" config.
 */
public class ProfileCard extends FrameLayout {
    public static final String TAG = "ProfileCard";
    public static final String KEY_BACKGROUND_COLOR = "background_color";
    public static final String KEY_BACKGROUND_IMAGE = "background_image_url";

    public ImageView mBackground;
    public RoundedImageView mPhoto;
    public TextView mName;
    public int mBackgroundColor = Color.WHITE;

    public ProfileCard(Context context) {
        super(context);
        init();
    }

    public ProfileCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void init() {
        mBackground = new ImageView(getContext());
        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(16), dp(16), dp(16));
        mPhoto = new RoundedImageView(getContext());
        mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(mPhoto, new LinearLayout.LayoutParams(dp(56), dp(56)));
        mName = new TextView(getContext());
        mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mName.setPadding(dp(12), 0, 0, 0);
        row.addView(mName);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * True when the branding colour is dark, so icons over it should be light.
     */
    public boolean isDarkBackground() {
        double luminance = (0.299 * Color.red(mBackgroundColor) + 0.587 * Color.green(mBackgroundColor)
                + 0.114 * Color.blue(mBackgroundColor)) / 255;
        return luminance < 0.5;
    }

    public void showBackground(Context context, Profile profile) {
        String key = BrandingFeatures.BRANDING.configKey;
        String color = ConfigUtils.getSubConfigValue(key, KEY_BACKGROUND_COLOR, null);
        mBackgroundColor = Color.WHITE;
        if (!TextUtils.isEmpty(color)) {
            try {
                mBackgroundColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                CLog.e(TAG, "bad branding colour " + color);
            }
        }
        setBackgroundColor(mBackgroundColor);
        String image = ConfigUtils.getSubConfigValue(key, KEY_BACKGROUND_IMAGE, null);
        if (!TextUtils.isEmpty(image)) {
            Picasso.with(context).load(image).into(mBackground);
            mBackground.setVisibility(View.VISIBLE);
        } else {
            mBackground.setVisibility(View.GONE);
        }
        mName.setTextColor(isDarkBackground() ? Color.WHITE : Color.BLACK);
        if (profile != null) {
            String name = ((profile.firstName != null ? profile.firstName : "") + " "
                    + (profile.lastName != null ? profile.lastName : "")).trim();
            mName.setText(!name.isEmpty() ? name : (profile.email != null ? profile.email : ""));
            if (!TextUtils.isEmpty(profile.photoUrl)) {
                Picasso.with(context).load(profile.photoUrl).into(mPhoto);
                mPhoto.setVisibility(View.VISIBLE);
            } else {
                mPhoto.setVisibility(View.GONE);
            }
        }
        setVisibility(View.VISIBLE);
    }

    public void hideBackground(Context context) {
        setVisibility(View.GONE);
    }
}
