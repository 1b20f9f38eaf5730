package com.talvario.sdk.types;

import java.util.List;

public class Leaderboard extends AppServerResponse {
    public List<Category> categories;

    /** One leaderboard category with the user's rank among total participants. */
    public static class Category {
        public String name;
        public int rank;
        public int total;
        public float score;
    }
}
