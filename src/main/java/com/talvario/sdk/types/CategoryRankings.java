package com.talvario.sdk.types;

import java.util.List;

/**
 * The user's rank in each leaderboard category.
 */
public class CategoryRankings extends AppServerResponse {
    public List<Leaderboard.Category> categories;
}
