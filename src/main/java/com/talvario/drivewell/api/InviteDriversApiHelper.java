package com.talvario.drivewell.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Profile;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The other drivers on the user's policy (/api/v1/appusers/<id>/profilefields/) and updates of
 * their mobile numbers.
 */
public class InviteDriversApiHelper {
    public static final String TAG = "InviteDriversApiHelper";
    public static final String APPUSERS_PATH = "/api/v1/appusers";
    public static final String PROFILE_FIELDS = "profilefields/";
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_DUPLICATE_NUMBER = 1;
    public static final int STATUS_FAILED = 2;
    public static final Type MEMBERS_TYPE = new TypeToken<ResultSegment<GroupUserProfile>>() {
    }.getType();

    public static InviteDriversApiHelper sInstance;
    public final Gson mGson = new Gson();

    public static synchronized InviteDriversApiHelper getInstance() {
        if (sInstance == null) {
            sInstance = new InviteDriversApiHelper();
        }
        return sInstance;
    }

    public static String profileFieldsPath(long shortUserId) {
        return PathBuilder.make(APPUSERS_PATH).appendPathSegment(String.valueOf(shortUserId)).appendPathSegment(PROFILE_FIELDS).build();
    }

    /**
     * Policy members other than the user; blocking, all pages.
     */
    public List<GroupUserProfile> getUserProfiles(Profile profile, Context context) throws IOException {
        List<GroupUserProfile> members = new ArrayList<>();
        String path = profileFieldsPath(profile.shortUserId);
        PassThruRequester requester = PassThruRequester.get(context);
        while (path != null) {
            PassThruRequester.SynchronousResponse response = requester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, path, null, null, null);
            if (response == null || response.response == null || response.httpCode < 200 || response.httpCode >= 400) {
                throw new IOException("policy members failed code=" + (response == null ? -1 : response.httpCode));
            }
            ResultSegment<GroupUserProfile> page = mGson.fromJson(response.response, MEMBERS_TYPE);
            if (page == null || page.results == null) {
                break;
            }
            for (GroupUserProfile member : page.results) {
                if (member.shortUserId != profile.shortUserId) {
                    members.add(member);
                }
            }
            path = page.next;
        }
        return members;
    }

    /**
     * PUTs (numbers that existed) or POSTs (new numbers) each member's mobile field. Emits
     * STATUS_SUCCESS, STATUS_DUPLICATE_NUMBER when the server rejects a number as in use (409),
     * or STATUS_FAILED.
     */
    public Single<Integer> updateUserProfilesMobileField(final Map<GroupUserProfile, Boolean> entries, final Context context) {
        return Single.fromCallable(() -> {
            PassThruRequester requester = PassThruRequester.get(context);
            for (Map.Entry<GroupUserProfile, Boolean> entry : entries.entrySet()) {
                GroupUserProfile member = entry.getKey();
                JsonObject body = new JsonObject();
                body.addProperty(GroupUserProfile.FIELD_MOBILE, member.phoneNumber());
                PassThruRequester.REQUEST_METHOD method = Boolean.TRUE.equals(entry.getValue())
                        ? PassThruRequester.REQUEST_METHOD.PUT : PassThruRequester.REQUEST_METHOD.POST;
                PassThruRequester.SynchronousResponse response = requester.synchronousRequest(method,
                        profileFieldsPath(member.shortUserId()), null, null, body.toString());
                int code = response == null ? -1 : response.httpCode;
                if (code == 409) {
                    return STATUS_DUPLICATE_NUMBER;
                }
                if (code < 200 || code >= 400) {
                    CLog.e(TAG, "mobile update failed code=" + code);
                    return STATUS_FAILED;
                }
            }
            return STATUS_SUCCESS;
        });
    }
}
