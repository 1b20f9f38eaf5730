package com.talvario.drivewell.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Badge;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of badge images, each drawn (and opening the badge dialog) by DwApp.fillBadge.
 */
public class BadgeAdapter extends BaseAdapter {
    public final DwApp mContext;
    public final List<Badge> mBadges = new ArrayList<>();

    public BadgeAdapter(DwApp context, List<Badge> badges) {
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
        mContext.fillBadge(position, mBadges, image);
        return image;
    }
}
