package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Leaderboard;

import java.util.List;

/**
 * Dashboard leaderboard card: the user's rank in each category.
 */
public class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.Holder> {

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView rank;
        public final TextView total;
        public final TextView name;

        public Holder(View view) {
            super(view);
            rank = view.findViewById(R.id.item_leaderboard_rank);
            total = view.findViewById(R.id.item_leaderboard_total);
            name = view.findViewById(R.id.item_leaderboard_name);
        }
    }

    public final List<Leaderboard.Category> mCategories;
    public final Context mContext;

    public LeaderboardRecyclerAdapter(List<Leaderboard.Category> categories, Context context) {
        mCategories = categories;
        mContext = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard_category, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Leaderboard.Category category = mCategories.get(position);
        holder.rank.setText(category.rank > 0 ? "#" + category.rank : "-");
        holder.total.setText(mContext.getString(R.string.uidata_rank_of_total, category.total));
        holder.name.setText(category.name);
    }

    @Override
    public int getItemCount() {
        return mCategories == null ? 0 : mCategories.size();
    }
}
