package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Leaderboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's rank in each leaderboard category.
 */
public class LeaderboardFragment extends DwRxFragment {

    public LeaderboardFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.leaderboard_title;
    }

    @Override
    public void configureUI() {
        PassThruRequester.get(mActivity).get("/mobile/v3/get_leaderboard", Leaderboard.class, new OnNextObserver<Leaderboard>() {
            @Override
            public void onNext(Leaderboard leaderboard) {
                // delivered on a background thread
                mActivity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    List<String> rows = new ArrayList<>();
                    if (leaderboard.categories != null) {
                        for (Leaderboard.Category category : leaderboard.categories) {
                            rows.add(formatRow(category));
                        }
                    }
                    showRows(rows);
                });
            }
        });
    }

    public String formatRow(Leaderboard.Category category) {
        return getString(R.string.leaderboard_row, category.name, category.rank, category.total);
    }
}
