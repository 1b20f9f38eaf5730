/*
 * Reads and refreshes two kinds of ranking data, category rankings and a leaderboard, each kept as
 * cached JSON under a fixed key. The load methods start a new thread that reads the cached copy,
 * posts a non-null result on the shared event bus and then hands the result, null on a miss, to
 * the callback. The pull methods give a GET task to the model's task scheduler with the caller's
 * delay. When the server's result reports success, the task writes it back under the same key the
 * loader reads, so a later load returns it. The two event subscribers only log.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CategoryRankings;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.StringUtils;

import app.text.TextHelper;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

@SuppressWarnings("deprecation")
@Deprecated
public class LeaderboardManager extends AbstractManager {

    /**
     * The model field used by the pull methods is not declared in this class, so it is the one the
     * superclass keeps from this argument.
     */
    public LeaderboardManager(final Model model) {
        super(model);
    }

    @Override
    public void onStart() {
        super.onStart();
        CLog.v("LeaderboardManager", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.v("LeaderboardManager", "onStop");
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe
    public void onAppEvent(final AppEvent e) {
        TextHelper.logVerboseObject("onAppEvent ", e, "LeaderboardManager");
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe
    public void onAuthStateChange(final AuthStateChange e) {
        TextHelper.logVerboseObject("onAuthStateChange ", e, "LeaderboardManager");
        // fails fast on a null state change
        e.ordinal();
    }

    /**
     * Runs the loader with no callback, so a cached result reaches listeners only through the
     * event bus post.
     */
    public void loadCategoryRankings() {
        loadCategoryRankings(null);
    }

    public void loadLeaderboard() {
        loadLeaderboard(null);
    }

    public void loadCategoryRankings(final Callback<CategoryRankings> callback) {
        checkReady();
        CLog.v("LeaderboardManager", "loadCategoryRankings");
        // Each call starts its own thread, so the file read and the callback run off the caller's
        // thread and this method returns at once.
        new Thread(new CategoryRankingsLoader(callback)).start();
    }

    public void loadLeaderboard(final Callback<Leaderboard> callback) {
        checkReady();
        CLog.v("LeaderboardManager", "loadLeaderboard");
        new Thread(new LeaderboardLoader(callback)).start();
    }

    public void pullCategoryRankings(final Delay delay, final QueuedNetworkCallback<CategoryRankings> callback) {
        checkReady();
        CategoryRankingsTask task = new CategoryRankingsTask(callback, model);
        // The same callback goes both into the task and to the scheduler alongside the delay.
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    public void pullLeaderboard(final Delay delay) {
        pullLeaderboard(delay, null);
    }

    public void pullLeaderboard(final Delay delay, final QueuedNetworkCallback<Leaderboard> callback) {
        checkReady();
        LeaderboardTask task = new LeaderboardTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    private void reset() {
    }

    private class CategoryRankingsLoader implements Runnable {

        public final Callback<CategoryRankings> callback;

        public CategoryRankingsLoader(final Callback<CategoryRankings> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The key must match the one CategoryRankingsTask saves under, or a successful pull
            // would never be seen by this loader.
            CategoryRankings rankings = (CategoryRankings) loadFromJson(
                    "LeaderboardManager", "CATEGORY_RANKINGS_JSON", new TypeToken<CategoryRankings>() {
                    }.getType());
            if (rankings != null) {
                BusProvider.bus.post(rankings);
            }
            // The callback runs even when nothing was cached, so its caller receives null on a
            // miss, while the bus only ever gets real results.
            invokeCallback(callback, rankings);
        }

    }

    private class CategoryRankingsTask extends AppServerAsyncTask<Void, CategoryRankings> {
        public CategoryRankingsTask(final QueuedNetworkCallback<CategoryRankings> callback, final Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_friend_leaderboard", null, null, new TypeToken<CategoryRankings>() {}.getType(), callback, "GetCategoryRankingsTask", model);
        }

        @Override
        public void doInBackgroundStartCallback() {
            // The locale is added when background work starts, so each request carries the
            // language current at send time rather than at construction.
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        public void doInBackgroundEndCallback(final CategoryRankings result) {
            // Only a result flagged as successful replaces the cache; on failure the copy already
            // stored stays for the next load.
            if (result.isSuccess) {
                LeaderboardManager.this.saveToJson("GetCategoryRankingsTask", "CATEGORY_RANKINGS_JSON", result, new TypeToken<CategoryRankings>() {
                }.getType());
            }
        }

    }

    private class LeaderboardLoader implements Runnable {

        public final Callback<Leaderboard> callback;

        public LeaderboardLoader(final Callback<Leaderboard> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The key here and the one LeaderboardTask saves under must stay identical.
            Leaderboard state = (Leaderboard) loadFromJson(
                    "LeaderboardManager", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", new TypeToken<Leaderboard>() {
                    }.getType());
            if (state != null) {
                BusProvider.bus.post(state);
            }
            invokeCallback(callback, state);
        }

    }

    private class LeaderboardTask extends AppServerAsyncTask<Void, Leaderboard> {

        public LeaderboardTask(final QueuedNetworkCallback<Leaderboard> callback, final Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_leaderboard", null, null, new TypeToken<Leaderboard>() {
            }.getType(), callback, "GetLeaderboardTask", model);
        }

        @Override
        public void doInBackgroundStartCallback() {
            addParameter("locale", StringUtils.getLanguage());
        }

        @Override
        public void doInBackgroundEndCallback(final Leaderboard result) {
            CLog.v("GetLeaderboardTask", "doInBackgroundEndCallback");
            if (result.isSuccess) {
                // Same key as LeaderboardLoader reads, closing the pull-then-load cycle.
                LeaderboardManager.this.saveToJson("GetLeaderboardTask", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", result, new TypeToken<Leaderboard>() {
                }.getType());
            }
        }
    }

}
