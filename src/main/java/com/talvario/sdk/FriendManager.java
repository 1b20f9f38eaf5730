package com.talvario.sdk;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Friend invitations. Deprecated together with the leaderboards it feeds.
 */
@Deprecated
public class FriendManager extends AbstractManager {
    private static final String TAG = "FriendManager";

    public FriendManager(Model model) {
        super(model);
    }

    public void onResume() {
        CLog.v(TAG, "onResume");
    }

    /** A successful invitation changes the friend list, so the leaderboard is pulled again. */
    public void handleInviteFriendsResponse(InviteFriendsResponse response) {
        CLog.v(TAG, "handleInviteFriendsResponse " + response.isSuccess);
        if (model.getLeaderboardManager() != null) {
            model.getLeaderboardManager().pullLeaderboard(Delay.NONE);
        }
    }

    /** Accepts the invitation whose code came in an accept-invite link. */
    public void pushAcceptFriendInvite(String inviteCode, QueuedNetworkCallback<AppServerResponse> callback) {
        checkStarted();
        Map<String, String> body = new HashMap<>();
        body.put("invite_code", inviteCode);
        AppServerAsyncTask<Map<String, String>, AppServerResponse> task =
                new AppServerAsyncTask<Map<String, String>, AppServerResponse>(AppServerAsyncTask.HttpMethod.POST,
                        "/mobile/v3/accept_friend_invite", body,
                        new TypeToken<Map<String, String>>() {}.getType(),
                        new TypeToken<AppServerResponse>() {}.getType(),
                        callback, "AcceptFriendInviteTask", model) {
                };
        model.getTaskScheduler().runUniqueTask(task, callback);
    }
}
