package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Account API of the UI: login by PIN, registration and the user's profile. Every server
 * response is posted on the bus and handed to the optional callback.
 */
public class AccountManager extends AbstractManager {
    private static final String TAG = "AccountManager";
    public static final String PROFILE_JSON_KEY = "com.talvario.drivewell.PROFILE_JSON";
    public static final String TERMS_HANDLE_KEY = "com.talvario.drivewell.TERMS_HANDLE";

    public final UserManager userManager;

    public AccountManager(Model model) {
        super(model);
        userManager = UserManager.get(model.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        CLog.v(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.v(TAG, "onStop");
    }

    public String getUserEmail() {
        return userManager.getUserEmail();
    }

    public int getDaysRemainingInTrial() {
        return userManager.getDaysRemainingInTrial();
    }

    /** The terms material key from the last preregistration, or null. */
    public String getTermsHandle() {
        return Sp.get(context).getString(TERMS_HANDLE_KEY, null);
    }

    public boolean isTwScoring() {
        String handle = getTermsHandle();
        return handle != null && handle.endsWith("_TW");
    }

    public boolean isTagUser() {
        Profile profile = loadFromJson(TAG, PROFILE_JSON_KEY, Profile.class);
        return profile != null && Boolean.TRUE.equals(profile.tagUser);
    }

    /** Posts the cached profile on the bus, if there is one. */
    public void loadProfile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Profile profile = loadFromJson(TAG, PROFILE_JSON_KEY, Profile.class);
                if (profile == null) {
                    CLog.v(TAG, "loadProfile: no cached profile");
                    return;
                }
                model.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.bus.post(profile);
                    }
                });
            }
        }).start();
    }

    public void pullProfile(Delay delay, NetworkCallback<Profile> callback) {
        checkStarted();
        model.getTaskScheduler().runTask(new ProfileTask(AppServerAsyncTask.HttpMethod.GET, "/mobile/v3/get_profile",
                null, callback), delay == null ? Delay.OK : delay, null);
    }

    public void pushProfile(Profile profile, NetworkCallback<Profile> callback) {
        checkStarted();
        model.getTaskScheduler().runUniqueTask(new ProfileTask(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/update_profile",
                profile, callback), null);
    }

    public void requestPin(RequestPinRequest request, final NetworkCallback<RequestPinResponse> callback) {
        if (request.email != null) {
            UserManager.setEmailOf(userManager, request.email);
        }
        model.getTaskScheduler().runUniqueTask(new AccountTask<RequestPinRequest, RequestPinResponse>(
                "/mobile/v3/login_step1", request, RequestPinRequest.class,
                new TypeToken<RequestPinResponse>() {}.getType(), callback, "RequestPinTask"), null);
    }

    public void authenticatePin(AuthPinRequest request, NetworkCallback<AuthPinResponse<Profile>> callback) {
        model.getTaskScheduler().runUniqueTask(new AccountTask<AuthPinRequest, AuthPinResponse<Profile>>(
                "/mobile/v3/login_step2", request, AuthPinRequest.class,
                new TypeToken<AuthPinResponse<Profile>>() {}.getType(), callback, "AuthPinTask") {
            @Override
            public void onPostExecuteCallback(AuthPinResponse<Profile> response) {
                // after the response's bus post, so the app has the profile when the auth change arrives
                if (response.isSuccess) {
                    UserManager.saveAuthResponse(userManager, response);
                    saveProfile(response.profile);
                }
                super.onPostExecuteCallback(response);
            }
        }, null);
    }

    public void register(Profile profile, NetworkCallback<RegisterResponse<Profile>> callback) {
        if (profile.email != null) {
            UserManager.setEmailOf(userManager, profile.email);
        }
        model.getTaskScheduler().runUniqueTask(new AccountTask<Profile, RegisterResponse<Profile>>(
                "/mobile/v3/register", profile, Profile.class,
                new TypeToken<RegisterResponse<Profile>>() {}.getType(), callback, "RegisterTask") {
            @Override
            public void onPostExecuteCallback(RegisterResponse<Profile> response) {
                // after the response's bus post, so the app has the profile when the auth change arrives
                if (response.isSuccess) {
                    UserManager.saveAuthResponse(userManager, response);
                    saveProfile(response.profile);
                }
                super.onPostExecuteCallback(response);
            }
        }, null);
    }

    public void preregister(Profile profile, NetworkCallback<PreregisterResponse<Profile>> callback) {
        model.getTaskScheduler().runUniqueTask(new AccountTask<Profile, PreregisterResponse<Profile>>(
                "/mobile/v3/preregister", profile, Profile.class,
                new TypeToken<PreregisterResponse<Profile>>() {}.getType(), callback, "PreregisterTask") {
            @Override
            public void doInBackgroundEndCallback(PreregisterResponse<Profile> response) {
                if (response.isSuccess) {
                    Sp.get(context).edit().putString(TERMS_HANDLE_KEY,
                            response.handleSuffix == null ? null : "TERMS_" + response.handleSuffix).apply();
                    if (response.profile != null) {
                        saveProfile(response.profile);
                    }
                }
            }
        }, null);
    }

    /** Stores the profile for loadProfile and hands it to the UserManager. */
    public void saveProfile(Profile profile) {
        if (profile == null) {
            return;
        }
        userManager.set(profile);
        saveToJson(TAG, PROFILE_JSON_KEY, profile, Profile.class);
    }

    /** A POST whose response also goes to a plain NetworkCallback. */
    class AccountTask<S, T extends com.talvario.sdk.types.AppServerResponse> extends AppServerAsyncTask<S, T> {
        public final NetworkCallback<T> networkCallback;

        public AccountTask(String path, S body, Type bodyType, Type responseType, NetworkCallback<T> callback, String tag) {
            super(HttpMethod.POST, path, body, bodyType, responseType, null, tag, AccountManager.this.model);
            this.networkCallback = callback;
        }

        @Override
        public void onPostExecuteCallback(T response) {
            if (networkCallback != null) {
                networkCallback.post(response);
            }
        }
    }

    class ProfileTask extends AppServerAsyncTask<Profile, Profile> {
        public final NetworkCallback<Profile> networkCallback;

        public ProfileTask(HttpMethod method, String path, Profile body, NetworkCallback<Profile> callback) {
            super(method, path, body, body == null ? null : new TypeToken<Profile>() {}.getType(),
                    new TypeToken<Profile>() {}.getType(), null, "ProfileTask", AccountManager.this.model);
            this.networkCallback = callback;
        }

        @Override
        public void doInBackgroundEndCallback(Profile response) {
            if (response.isSuccess) {
                if (response.email == null) {
                    response.email = userManager.getUserEmail();
                }
                saveProfile(response);
            }
        }

        @Override
        public void onPostExecuteCallback(Profile response) {
            if (networkCallback != null) {
                networkCallback.post(response);
            }
        }
    }
}
