package com.talvario.drivewell.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;

import java.util.List;

/**
 * Driving plans to choose from: name, monthly distance budget and description. The description
 * may be replaced by marketing material DRIVING_PLAN_<id>.
 */
public class SelectDrivingPlanAdapter extends RecyclerView.Adapter<SelectDrivingPlanAdapter.Holder> {
    public static final double KM_TO_MILES = 0.621371;
    public static final String MATERIAL_PREFIX = "DRIVING_PLAN_";

    /**
     * Told the list position of the plan the user chose.
     */
    public interface OnDrivingPlanSelectedListener {
        void onDrivingPlanSelected(int position);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView distance;
        public final TextView description;
        public final Button select;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.item_plan_name);
            distance = view.findViewById(R.id.item_plan_distance);
            description = view.findViewById(R.id.item_plan_description);
            select = view.findViewById(R.id.item_plan_select);
        }
    }

    public final Context mContext;
    public final MarketingMaterialsManager mMarketing;
    public final List<DrivingPlan> mPlans;
    public final OnDrivingPlanSelectedListener mListener;
    public final boolean mMilesPreferred;

    public SelectDrivingPlanAdapter(Context context, MarketingMaterialsManager marketing, List<DrivingPlan> plans,
                                    OnDrivingPlanSelectedListener listener, boolean milesPreferred) {
        mContext = context;
        mMarketing = marketing;
        mPlans = plans;
        mListener = listener;
        mMilesPreferred = milesPreferred;
    }

    public List<DrivingPlan> getDrivinglans() {
        return mPlans;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_driving_plan, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        DrivingPlan plan = mPlans.get(position);
        holder.name.setText(plan.name);
        if (plan.distance_budget_km != null) {
            long distance = Math.round(mMilesPreferred ? plan.distance_budget_km * KM_TO_MILES : plan.distance_budget_km);
            holder.distance.setText(mContext.getString(R.string.uidata_plan_distance, (int) distance,
                    mContext.getString(mMilesPreferred ? R.string.uidata_unit_mi : R.string.uidata_unit_km)));
        } else {
            holder.distance.setText("");
        }
        MarketingMaterial material = mMarketing != null ? mMarketing.resolve(MATERIAL_PREFIX + plan.id) : null;
        String description = material != null && !TextUtils.isEmpty(material.text) ? material.text : plan.description;
        holder.description.setText(description != null ? description : "");
        holder.select.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && mListener != null) {
                mListener.onDrivingPlanSelected(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPlans == null ? 0 : mPlans.size();
    }
}
