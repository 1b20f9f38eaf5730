package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Leaderboard;

/**
 * Leaderboard of all categories with the user's score next to the rank.
 */
public class VariableLeaderboardFragment extends LeaderboardFragment {

    @Override
    public String formatRow(Leaderboard.Category category) {
        return getString(R.string.variable_leaderboard_row, category.name, category.rank, category.total, category.score);
    }
}
