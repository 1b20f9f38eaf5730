package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvario.drivewell.R;

import java.util.ArrayList;

/**
 * FAQ list rows in the More-menu row layout.
 */
public class FaqAdapter extends ArrayAdapter<FaqItem> {
    public final int mLayoutResId;

    public FaqAdapter(Context context, int layoutResId, ArrayList<FaqItem> items) {
        super(context, layoutResId, items);
        mLayoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
        FaqItem item = getItem(position);
        ((TextView) row.findViewById(R.id.row_name)).setText(item.title);
        ImageView icon = row.findViewById(R.id.row_icon);
        if (item.iconResId != -1) {
            icon.setImageResource(item.iconResId);
        } else if (item.iconUrl != null && !item.iconUrl.isEmpty()) {
            Picasso.with(getContext()).load(item.iconUrl).into(icon);
        } else {
            icon.setImageDrawable(null);
        }
        View section = row.findViewById(R.id.section_name);
        if (section != null) {
            section.setVisibility(View.GONE);
        }
        View divider = row.findViewById(R.id.divider_top);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
        return row;
    }
}
