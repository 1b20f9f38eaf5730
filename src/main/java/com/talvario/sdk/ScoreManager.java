/*
 * Fetches the rewards balance, driving tips and badges from the app server, caches them in shared
 * preferences, and replays the cached copies to the event bus and to callbacks. Each pull or claim
 * method runs the start check, builds an inner AppServerAsyncTask subclass bound to a /mobile/v3
 * endpoint, and hands it to the model's task scheduler along with the caller's callback. Each
 * task's doInBackgroundEndCallback writes a successful response under a preference key. The badge
 * and tip load methods read those same keys back on a new thread, so they only find data after an
 * earlier pull or claim has succeeded.
 */
package com.talvario.sdk;

import android.content.SharedPreferences;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.ClaimBadgeResponse;
import com.talvario.sdk.types.ClaimBadgesRequest;
import com.talvario.sdk.types.ClaimRewardRequest;
import com.talvario.sdk.types.ClaimRewardResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTips;
import com.talvario.sdk.types.GetRewardsBalanceResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import app.text.TextHelper;

/**
 * Public APIs for accessing score
 */
@Deprecated
public class ScoreManager extends AbstractManager {


    /**
     * Passes the model to AbstractManager; the public methods later use the inherited model field
     * both to reach the task scheduler and to build each task.
     */
    public ScoreManager(Model model) {
        super(model);
    }


    /**
     * Loads the badges from local storage and posts them via BusProvider
     * when they were found.
     * <p/>
     * Data is cached locally.
     */
    @Deprecated
    public void loadBadges() {
        // Delegates with a null callback, so the loaded badges reach listeners only through the
        // bus post in LoadBadgesRunnable.
        loadBadges(null);
    }


    @Override
    public void onStart() {
        super.onStart();
        CLog.v("ScoreManager", "onStart");
    }

    /**
     * Attempt to claim rewards.
     */
    public void claimReward(ClaimRewardRequest request, QueuedNetworkCallback<ClaimRewardResponse> cb) {
        // Runs the AbstractManager start check before any task is created or scheduled.
        checkStarted();
        AppServerAsyncTask<ClaimRewardRequest, ClaimRewardResponse> task
                = new ClaimRewardTask(request, cb, model);
        // Scheduled with Delay.NONE, unlike the pull methods, which take their delay from the
        // caller; the same callback goes both into the task and to the scheduler.
        model.getTaskScheduler().runTask(task, Delay.NONE, cb);
    }

    /**
     * Gives the base task Gson types for both the request body and the response, so it can
     * serialize the claim and parse the reply.
     */
    class ClaimRewardTask extends AppServerAsyncTask<ClaimRewardRequest, ClaimRewardResponse> {
        public ClaimRewardTask(ClaimRewardRequest request, QueuedNetworkCallback<ClaimRewardResponse> cb, Model model) {
            super(HttpMethod.POST,
                "/mobile/v3/claim_reward",
                request,
                new TypeToken<ClaimRewardRequest>() {
                }.getType(),
                new TypeToken<ClaimRewardResponse>() {
                }.getType(),
                cb,
                "ClaimRewardTask",
                model
            );
        }

        @Override
        public void doInBackgroundEndCallback(ClaimRewardResponse resp) {
            // Only a successful response updates the cached balance; a failure leaves the last
            // stored value. The balance is narrowed to float, for example 12.5 is stored as 12.5f,
            // because getRewardsBalance reads it back with getFloat.
            if (resp.isSuccess) {
                Sp.putSharedPreference("com.talvario.drivewell.PREF_REWARDS_BALANCE", resp.balance.floatValue(),
                        "ClaimRewardTask");
            }
        }
    }

    /**
     * @return locally recorded rewards balance
     */
    public float getRewardsBalance() {
        SharedPreferences sp = Sp.get();
        // Returns 0 when no successful claim or balance pull has stored a value yet; no network
        // call is made here.
        return sp.getFloat("com.talvario.drivewell.PREF_REWARDS_BALANCE", 0.f);
    }

    /**
     * Fetch rewards balance from server
     */
    public void pullRewardsBalance(
            Delay delay,
            QueuedNetworkCallback<GetRewardsBalanceResponse> cb) {
        checkStarted();
        AppServerAsyncTask<Void, GetRewardsBalanceResponse> task
                = new GetRewardsBalanceTask(cb, model);
        // The caller's delay is forwarded to the scheduler, so a balance refresh can be deferred,
        // unlike claimReward.
        model.getTaskScheduler().runTask(task, delay, cb);
    }

    /**
     * GET with no request body, so both the request object and its type are null and only the
     * response type is given.
     */
    class GetRewardsBalanceTask extends AppServerAsyncTask<Void, GetRewardsBalanceResponse> {
        public GetRewardsBalanceTask(QueuedNetworkCallback<GetRewardsBalanceResponse> cb, Model model) {
            super(HttpMethod.GET,
                "/mobile/v3/get_rewards_balance",
                null,
                null,
                new TypeToken<GetRewardsBalanceResponse>() {
                }.getType(),
                cb,
                "GetRewardsBalanceTask",
                model
            );
        }

        @Override
        public void doInBackgroundEndCallback(GetRewardsBalanceResponse resp) {
            // Writes the same key as ClaimRewardTask, so whichever successful response is handled
            // last sets the balance that getRewardsBalance returns.
            if (resp.isSuccess) {
                Sp.putSharedPreference("com.talvario.drivewell.PREF_REWARDS_BALANCE", resp.balance.floatValue(),
                        "GetRewardsBalanceTask");
            }
        }

    }

    /**
     * Loads the tips from local storage and posts them via BusProvider
     * when they were found.
     * <p/>
     * Data is cached locally.
     */
    public void loadDrivingTips() {
        // Null callback: the tips reach listeners only through the bus post, and only when some
        // are stored.
        loadDrivingTips(null);
    }

    @Deprecated
    public void pullBadges(Delay delay, QueuedNetworkCallback<BadgesResponse> cb) {
        checkStarted();
        // On success, GetBadgesTask stores the badges under the key that loadBadges reads.
        AppServerAsyncTask<Void, BadgesResponse> task = new GetBadgesTask(cb, model);
        model.getTaskScheduler().runTask(task, delay, cb);
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange e) {
        TextHelper.logVerboseObject("onAuthStateChange ", e, "ScoreManager");
        // no state needs handling here
        switch (e) {
            default:
                break;
        }
    }

    public void pullDrivingTips(Delay delay, QueuedNetworkCallback<DrivingTips> cb) {
        checkStarted();
        // Builds a GetDrivingTipsTask; its successful result is cached for loadDrivingTips.
        AppServerAsyncTask<Void, DrivingTips> task = new GetDrivingTipsTask(cb, model);
        model.getTaskScheduler().runTask(task, delay, cb);
    }

    @Deprecated
    public void pushClaimBadge(ClaimBadgesRequest request, QueuedNetworkCallback<ClaimBadgeResponse> cb) {
        checkStarted();
        AppServerAsyncTask<ClaimBadgesRequest, ClaimBadgeResponse> task
                = new ClaimBadgeTask(request, cb, model);
        // Uses runUniqueTask, which takes no delay argument, unlike the other network calls in
        // this class.
        model.getTaskScheduler().runUniqueTask(task, cb);
    }

    /**
     * Callback is always called with the loaded badges, which may be null.
     *
     * @see #loadBadges()
     */
    @Deprecated
    public void loadBadges(Callback<BadgesResponse> cb) {
        checkStarted();
        CLog.v("ScoreManager", "loadBadges");
        // Storage is read on a fresh thread so the caller is not blocked; invokeCallback is
        // therefore called from that background thread.
        new Thread(new LoadBadgesRunnable(cb)).start();
    }

    /**
     * Loads the tips from local storage and posts via BusProvider.
     * Callback is only called when tips were found in local storage.
     * <p/>
     * Data is cached locally.
     *
     * @param cb - callback Object which contains the response data
     */
    public void loadDrivingTips(Callback<DrivingTips> cb) {
        checkStarted();
        CLog.v("ScoreManager", "loadDrivingTips");
        // Same threading as loadBadges, but LoadDrivingTipsRunnable skips the callback when
        // nothing is stored.
        new Thread(new LoadDrivingTipsRunnable(cb)).start();
    }

    private void doNothing() {
    }

    /**
     * Holds the optional callback so that run can hand it the loaded badges.
     */
    class LoadBadgesRunnable implements Runnable {
        public final Callback<BadgesResponse> callback;

        public LoadBadgesRunnable(Callback<BadgesResponse> cb) {
            callback = cb;
        }

        @Override
        public void run() {
            // Parses the JSON cached by GetBadgesTask or ClaimBadgeTask; a null result is treated
            // below as nothing found.
            BadgesResponse response = loadFromJson("ScoreManager",
                "com.talvario.drivewell.PROFILE_BADGES",
                new TypeToken<BadgesResponse>() {
                }.getType());

            // Only a non-null result is posted to the bus; the null case is just logged.
            if (response != null) {
                BusProvider.bus.post(response);
            } else {
                CLog.v("ScoreManager", "LoadBadgesTask null badges");
            }

            // Runs for both outcomes, so the callback can receive null, as the
            // loadBadges(Callback) doc states.
            invokeCallback(callback, response);
        }
    }

    class LoadDrivingTipsRunnable implements Runnable {
        public final Callback<DrivingTips> callback;

        public LoadDrivingTipsRunnable(Callback<DrivingTips> cb) {
            this.callback = cb;
        }

        @Override
        public void run() {
            DrivingTips response = loadFromJson("ScoreManager", "com.talvario.drivewell.DRIVING_TIPS_JSON",
                new TypeToken<DrivingTips>() {
            }.getType());
            // Both the bus post and the callback are skipped when no tips are stored, so a caller
            // waiting on the callback gets no signal in that case.
            if (response != null) {
                BusProvider.bus.post(response);
                invokeCallback(callback, response);
            }
        }
    }

    /**
     * GET of tips with no request body; the response is parsed as DrivingTips.
     */
    class GetDrivingTipsTask extends AppServerAsyncTask<Void, DrivingTips> {
        public GetDrivingTipsTask(QueuedNetworkCallback<DrivingTips> cb, Model model) {
            super(HttpMethod.GET,
                "/mobile/v3/get_tips",
                null,
                null,
                new TypeToken<DrivingTips>() {
                }.getType(),
                cb,
                "GetDrivingTipsTask",
                model
            );
        }

        @Override
        public void doInBackgroundEndCallback(DrivingTips response) {
            // Caches only successful responses, under the key that LoadDrivingTipsRunnable reads,
            // so a failed fetch keeps the older tips.
            if (response.isSuccess) {
                saveToJson(
                    "GetDrivingTipsTask",
                    "com.talvario.drivewell.DRIVING_TIPS_JSON",
                    response,
                    new TypeToken<DrivingTips>() {
                    }.getType()
                );
            }
            // Logged whether or not the response was saved.
            TextHelper.logVerboseAppend(new StringBuilder(), taskId, " doInBackgroundEndCallback end", "GetDrivingTipsTask");
        }
    }

    class ClaimBadgeTask extends AppServerAsyncTask<ClaimBadgesRequest, ClaimBadgeResponse> {
        public ClaimBadgeTask(ClaimBadgesRequest request, QueuedNetworkCallback<ClaimBadgeResponse> cb, Model model) {
            super(HttpMethod.POST,
                "/mobile/v3/claim_badges",
                request,
                new TypeToken<ClaimBadgesRequest>() {
                }.getType(),
                new TypeToken<ClaimBadgeResponse>() {
                }.getType(),
                cb,
                "ClaimBadgeTask",
                model
            );
        }

        @Override
        public void doInBackgroundEndCallback(ClaimBadgeResponse response) {

            // A successful claim overwrites the badge cache under the same key GetBadgesTask
            // writes, so the later of the two successful responses is what loadBadges finds.
            if (response.isSuccess) {
                saveToJson(
                    "ClaimBadgeTask",
                    "com.talvario.drivewell.PROFILE_BADGES",
                    response,
                    new TypeToken<BadgesResponse>() {
                    }.getType()
                );
            }
        }
    }

    /**
     * GET of badges with no request body; its result feeds the badge cache.
     */
    class GetBadgesTask extends AppServerAsyncTask<Void, BadgesResponse> {
        public GetBadgesTask(QueuedNetworkCallback<BadgesResponse> cb, Model model) {
            super(HttpMethod.GET,
                "/mobile/v3/get_badges",
                null,
                null,
                new TypeToken<BadgesResponse>() {
                }.getType(),
                cb,
                "GetBadgesTask",
                model
            );
        }

        @Override
        public void doInBackgroundEndCallback(BadgesResponse response) {
            // As with tips, a failed response leaves the cached badges untouched.
            if (response.isSuccess) {
                saveToJson(
                    "GetBadgesTask",
                    "com.talvario.drivewell.PROFILE_BADGES",
                    response,
                    new TypeToken<BadgesResponse>() {
                    }.getType()
                );
            }
            TextHelper.logVerboseAppend(new StringBuilder(), taskId, " doInBackgroundEndCallback end", "GetBadgesTask");
        }
    }
}
