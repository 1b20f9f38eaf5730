/*
 * Registers the user by posting a CoreProfile to the register path and handles the
 * RegisterResponse. A reply with a non-empty userID and a profile sets the user ID, short ID and
 * session on the user manager. Whether or not that check passes, the profile is serialized with
 * Gson into shared preferences. A non-null tagUser flag selects the active drive detector, and a
 * debug toast summarises the outcome. Any exception during this handling is logged and turned into
 * LOCAL_FAILURE instead of SUCCESS.
 */
package com.talvario.sdk;

import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * {@link AppServerTask} subclass for the user "self authenticating".
 */
public class AppServerSelfAuthenticateTask extends AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> {

    public AppServerSelfAuthenticateTask(CoreEnv env, CoreProfile profile) {
        super(env, profile, new TypeToken<CoreProfile>() {}.getType(), new TypeToken<RegisterResponse<CoreProfile>>() {}.getType(), TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerSelfAuthenticateTask";

    @Override
    public String getPath() {
        return "/mobile/v3/register";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        CLog.w(TAG, "handleNetworkError code=" + code, null);
    }

    @Override
    public NetworkResultStatus handleResult(RegisterResponse<CoreProfile> r) {
        try {
            CLog.v(TAG, "handleResult");
            Type type = new TypeToken<CoreProfile>() {}.getType();
            String message = "self-auth";
            // The user ID is accepted only when it is non-empty and a profile came with it. The
            // short user ID is read from that profile.
            if (r.userID != null && !r.userID.isEmpty() && r.profile != null) {
                long shortUserId = r.profile.shortUserId;
                env.getUserManager().setUserID(r.userID, shortUserId, r.sessionId);
                CLog.i(TAG, null, "self-auth user=" + shortUserId, null);
                message = "self-auth userid=" + shortUserId;
            } else {
                // A rejected reply is only logged, and the profile is still written to preferences
                // below.
                CLog.w(TAG, "Received garbage user from server: " + r.rawBody, null);
            }
            // With a null profile, Gson writes the string "null", and that is what gets stored.
            String profileJson = GsonHelper.getGson().toJson(r.profile, type);
            SharedPreferences.Editor ed = Sp.get().edit();
            ed.putString("com.talvario.drivewell.PROFILE_JSON", profileJson);
            // The first name is written only when present, so an earlier stored first name
            // survives a reply without one.
            if (r.profile != null && r.profile.firstName != null) {
                ed.putString("com.talvario.drivewell.PROFILE_FIRST_NAME", r.profile.firstName);
            }
            ed.apply();

            CLog.i(TAG, null, "tagUser=" + (r.profile != null ? r.profile.tagUser : null), null);
            // tagUser is a nullable Boolean: true selects TAG, false selects PHONE_ONLY, and null
            // leaves the configured detector untouched. Example message: "self-auth userid=42
            // detector=TAG".
            if (r.profile != null && r.profile.tagUser != null) {
                // update the settings based on the response
                boolean tagUser = r.profile.tagUser;
                env.getConfiguration().setActiveDriveDetector(r.profile.tagUser ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
                message += " detector=" + (tagUser ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
            }
            DebugUtils.toast(env.getContext(), TAG, message, false);

            return NetworkResultStatus.SUCCESS;
        } catch (Exception ex) {
            CLog.e(TAG, "Exception", ex);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }
}
