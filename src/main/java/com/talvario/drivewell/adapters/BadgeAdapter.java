package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.talvario.sdk.types.Badge;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of badge images; badges not yet achieved are shown faded.
 */
public class BadgeAdapter extends BaseAdapter {
    public final Context mContext;
    public final List<Badge> mBadges = new ArrayList<>();

    public BadgeAdapter(Context context, List<Badge> badges) {
        mContext = context;
        if (badges != null) {
            mBadges.addAll(badges);
        }
    }

    public void setBadges(List<Badge> badges) {
        mBadges.clear();
        if (badges != null) {
            mBadges.addAll(badges);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBadges.size();
    }

    @Override
    public Badge getItem(int position) {
        return mBadges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        image.setAdjustViewBounds(true);
        Badge badge = getItem(position);
        image.setAlpha(badge.isAchieved() ? 1f : 0.3f);
        if (badge.achievedUrl != null && !badge.achievedUrl.isEmpty()) {
            Picasso.with(mContext).load(badge.achievedUrl).into(image);
        } else {
            image.setImageDrawable(null);
        }
        image.setContentDescription(badge.title);
        return image;
    }
}
