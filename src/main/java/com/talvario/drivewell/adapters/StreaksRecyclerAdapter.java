package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Streak;

import java.util.ArrayList;

/**
 * Dashboard streaks card: current and best streak per handle, in trips, and in the detailed form
 * also with the distance.
 */
public class StreaksRecyclerAdapter extends RecyclerView.Adapter<StreaksRecyclerAdapter.Holder> {
    public static final double KM_TO_MILES = 0.621371;

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView current;
        public final TextView best;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.item_streak_name);
            current = view.findViewById(R.id.item_streak_current);
            best = view.findViewById(R.id.item_streak_best);
        }
    }

    public final ArrayList<Streak> mStreaks;
    public final Context mContext;
    public final boolean mCompact;
    public final boolean mMilesPreferred;

    public StreaksRecyclerAdapter(ArrayList<Streak> streaks, Context context, boolean compact, boolean milesPreferred) {
        mStreaks = streaks;
        mContext = context;
        mCompact = compact;
        mMilesPreferred = milesPreferred;
    }

    public int nameResId(Streak.Handle handle) {
        if (handle == null) {
            return R.string.uidata_streak_overall;
        }
        switch (handle) {
            case ACCELERATION:
                return R.string.uidata_streak_acceleration;
            case BRAKING:
                return R.string.uidata_streak_braking;
            case SPEEDING:
                return R.string.uidata_streak_speeding;
            case CORNERING:
                return R.string.uidata_streak_cornering;
            case DISTRACTION:
                return R.string.uidata_streak_distraction;
            default:
                return R.string.uidata_streak_overall;
        }
    }

    private double distance(float km) {
        return mMilesPreferred ? km * KM_TO_MILES : km;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_streak, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Streak streak = mStreaks.get(position);
        String unit = mContext.getString(mMilesPreferred ? R.string.uidata_unit_mi : R.string.uidata_unit_km);
        holder.name.setText(nameResId(streak.handle));
        int currentTrips = streak.current != null ? streak.current.tripCount : 0;
        float currentKm = streak.current != null ? streak.current.distance : 0f;
        int bestTrips = streak.best != null ? streak.best.tripCount : 0;
        float bestKm = streak.best != null ? streak.best.distance : 0f;
        if (mCompact) {
            holder.current.setText(mContext.getString(R.string.uidata_streak_current, currentTrips));
            holder.best.setText(mContext.getString(R.string.uidata_streak_best, bestTrips));
        } else {
            holder.current.setText(mContext.getString(R.string.uidata_streak_current_detail, currentTrips, distance(currentKm), unit));
            holder.best.setText(mContext.getString(R.string.uidata_streak_best_detail, bestTrips, distance(bestKm), unit));
        }
    }

    @Override
    public int getItemCount() {
        return mStreaks == null ? 0 : mStreaks.size();
    }
}
