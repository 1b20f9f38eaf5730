/*
 * Runs the dashboard leaderboard card. createView makes the title bold and sends clicks to
 * "VariableLeaderboardFragment", either through the arrow icon or through the transparent overlay,
 * depending on a resource flag. On each resume, and only while leaderboards are enabled, it
 * requests /mobile/v3/get_leaderboard through PassThruRequester. The reply moves to the UI thread,
 * where onLeaderboardLoaded trims the categories and binds them to a horizontal RecyclerView. That
 * list uses a nested layout manager that gives each item an equal slice of the width.
 */
package com.talvario.drivewell.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardRecyclerAdapter;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Leaderboard;

import java.util.List;

public class LeaderboardCardManager extends DashboardCardManager {
    public static String TAG = LeaderboardCardManager.class.getSimpleName();

    public LeaderboardCardManager() {
        super(R.layout.leaderboards_layout);
    }

    private void onLeaderboardLoaded(Leaderboard leaderboard) {
        // A count of -1 keeps every category; any other value keeps at most that many from the
        // start of the list.
        int numberOfCategories = getActivity().getResources().getInteger(R.integer.leaderboard_card_category_count);
        List<Leaderboard.Category> showCategories = numberOfCategories == -1
                ? leaderboard.categories : leaderboard.categories.subList(0, Math.min(numberOfCategories, leaderboard.categories.size()));
        RecyclerView lbRv = mCardView.findViewById(R.id.dash_leaderboard_list);
        // A new layout manager and adapter are set on every load, replacing whatever the previous
        // resume bound.
        lbRv.setLayoutManager(new LeaderboardCardLinearLayoutManager(mActivity.getApplicationContext(),
                LinearLayoutManager.HORIZONTAL));
        // truncate number of categories we show
        lbRv.setAdapter(new LeaderboardRecyclerAdapter(showCategories.size() > 3 ? showCategories.subList(0, 3) : showCategories, mActivity.getApplicationContext()));
    }

    @Override
    public View createView() {
        super.createView();

        View transparentTouchView = mCardView.findViewById(R.id.transparent_overlay);
        TextView navigateIcon = mCardView.findViewById(R.id.navigate_arrow);
        // The arrow is hidden by default and shown below only when it becomes the click target.
        navigateIcon.setVisibility(View.GONE);
        TextView tv = mCardView.findViewById(R.id.leaderboard_title);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        // Only one view gets this listener: the arrow when its flag is on, otherwise the overlay
        // that covers the card.
        final View.OnClickListener clickListener = v -> mActivity.showFragment("VariableLeaderboardFragment");
        if (mActivity.getResources().getBoolean(R.bool.isDashLeaderboardCardNavIconEnabled)) {
            navigateIcon.setVisibility(View.VISIBLE);
            navigateIcon.setOnClickListener(clickListener);
        } else {
            transparentTouchView.setOnClickListener(clickListener);
        }
        return mCardView;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        // When leaderboards are disabled, nothing is requested and the list keeps whatever it was
        // last given.
        if (mActivity.getResources().getBoolean(R.bool.enableLeaderboards)) {
            // Only onNext is overridden, so the card reacts only to a delivered leaderboard.
            PassThruRequester.get(mActivity).get("/mobile/v3/get_leaderboard", Leaderboard.class, new OnNextObserver<Leaderboard>() {
                @Override
                public void onNext(Leaderboard leaderboard) {
                    // delivered on a background thread
                    mActivity.runOnUiThread(() -> onLeaderboardLoaded(leaderboard));
                }
            });

        }
    }


    /**
     * Gives every item an equal share of the list width and treats every view as
     * partially visible.
     */
    private static class LeaderboardCardLinearLayoutManager extends LinearLayoutManager {

        public LeaderboardCardLinearLayoutManager(Context context, int orientation) {
            super(context, orientation, false);
        }

        /**
         * Width equals the RecyclerView width divided by the item count, rounded. For example,
         * 1000 px with 3 items gives 333 px each, and 1080 px gives 360 px. With zero items the
         * params are returned unchanged, which avoids dividing by zero.
         */
        private RecyclerView.LayoutParams spanLayoutSize(RecyclerView.LayoutParams layoutParams) {
            if (this.getItemCount() != 0) {
                    layoutParams.width = (int) Math.round(getWidth() / (double) this.getItemCount());
            }
            return layoutParams;
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            // All three layout-params factories pass through spanLayoutSize, so a child gets the
            // equal-share width whichever route creates its params.
            return spanLayoutSize(super.generateDefaultLayoutParams());
        }

        @Override
        public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams oldParams) {
            return spanLayoutSize(super.generateLayoutParams(oldParams));
        }

        @Override
        public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
            // Built straight from the XML attributes, not through the superclass, then resized
            // like the other two.
            return spanLayoutSize(new RecyclerView.LayoutParams(context, attrs));
        }

        @Override
        public boolean isViewPartiallyVisible(View view, boolean completelyVisible, boolean acceptEndPointInclusion) {
            return true;
        }
    }
}
