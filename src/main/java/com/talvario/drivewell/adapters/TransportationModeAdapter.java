package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.sdk.types.UserTransportationMode;

import java.util.List;

/**
 * Grid cells of the trip-label dialog: an icon and a label per transportation mode. The standard
 * layout puts the label beside the icon, the other one below it.
 */
public class TransportationModeAdapter extends BaseAdapter {
    public final Context mContext;
    public final List<String> mLabels;
    public final TypedArray mIcons;
    public final List<UserTransportationMode> mModes;
    public final boolean mIsStandardLayout;

    public TransportationModeAdapter(Context context, List<String> labels, TypedArray icons,
                                     List<UserTransportationMode> modes, boolean isStandardLayout) {
        mContext = context;
        mLabels = labels;
        mIcons = icons;
        mModes = modes;
        mIsStandardLayout = isStandardLayout;
    }

    public UserTransportationMode getMode(int position) {
        return position >= 0 && position < mModes.size() ? mModes.get(position) : null;
    }

    @Override
    public int getCount() {
        return mLabels.size();
    }

    @Override
    public Object getItem(int position) {
        return mLabels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !mLabels.get(position).isEmpty();
    }

    public int getIconResId(int position) {
        return mIcons != null && position < mIcons.length() ? mIcons.getResourceId(position, 0) : 0;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell;
        ImageView icon;
        TextView label;
        if (convertView instanceof LinearLayout) {
            cell = (LinearLayout) convertView;
            icon = (ImageView) cell.getChildAt(0);
            label = (TextView) cell.getChildAt(1);
        } else {
            cell = new LinearLayout(mContext);
            cell.setOrientation(mIsStandardLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            cell.setGravity(mIsStandardLayout ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(8), dp(8), dp(8), dp(8));
            icon = new ImageView(mContext);
            cell.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            label = new TextView(mContext);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(4), dp(4), dp(4), 0);
            cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        String text = mLabels.get(position);
        label.setText(text);
        int iconResId = getIconResId(position);
        if (text.isEmpty() || iconResId == 0) {
            icon.setImageDrawable(null);
        } else {
            icon.setImageResource(iconResId);
        }
        cell.setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        return cell;
    }
}
