/*
 * Keeps the signed-in user's identity for the SDK: a user secret, a session id and a public
 * numeric user id, all held in shared preferences. The secret and the session id are encrypted
 * through the keystore helper when one is present, and stored as plain entries otherwise. The
 * constructor re-encrypts stored values, drops an empty plain user id, then reconciles the secret
 * and the session id. After that it publishes the stored public id on the BehaviorSubject that
 * getUserID and isAuthenticated read. Request methods post to app-server paths through the
 * pass-thru requester and wrap the caller's observer so local state is updated before a success is
 * forwarded: authentication responses go through setUserID and then set(profile), profile
 * responses through set. Profile dates saved by set feed getDaysRemainingInTrial and
 * isAfterStartRecordingDate, and through them isUserActive and isDriveDetectionActive.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.text.TextHelper;

import com.talvario.sdk.secrets.KeystoreHelper;
import com.talvario.sdk.secrets.SessionSource;
import com.talvario.sdk.types.AppServerResponseObserver;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DeauthorizeDeviceRequest;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.LoginRegisterResponse;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.RefreshSessionRequest;
import com.talvario.sdk.types.RefreshSessionResponse;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TimeZoneUtils;

import com.google.gson.reflect.TypeToken;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The UserManager takes care of authenticating the user with the app server and retrieving and storing its user id.
 */
@SuppressLint("StaticFieldLeak")
public class UserManager {
    /**
     * Preference key for the public user id; a stored 0 or a missing entry reads as 0, which
     * getUserID and isAuthenticated treat as no logged-in user.
     */
    public static final String PUBLIC_USER_ID_KEY = "short_user_id";
    public final Context context;
    public final SharedPreferences preferences;
    public final Configuration configuration;
    public final KeystoreHelper keystore;
    /**
     * True while a refreshSessionId request is in flight; it is set before posting and cleared by
     * that request's onError or onComplete, always under this object's monitor.
     */
    public boolean refreshingSession = false;
    /**
     * Process-wide instance, built lazily by get(Context) or replaced through set(UserManager).
     */
    public static UserManager instance;
    public final PassThruRequester requester;
    public final SessionSource secretsProvider;
    /**
     * Latest public user id; the constructor emits a value before returning, so getUserID can read
     * getValue afterwards. get(Context) hands the same subject to the secrets provider.
     */
    public final BehaviorSubject<Long> userIdSubject;

    /**
     * Order matters here: re-encryption and the empty-id cleanup run before initializeUserSecret
     * and initializeSessionId so those read the final entries, and the subject is emitted last. If
     * initializeUserSecret logs the user out, setUserID finds the subject still empty, treats the
     * old id as -1, sees a change, and clears and broadcasts.
     */
    public UserManager(Context context, SharedPreferences preferences, Configuration configuration,
                            InternalConfiguration internalConfiguration, SessionSource secretsProvider,
                            KeystoreHelper keystore, BehaviorSubject<Long> userIdSubject, PassThruRequester requester) {
        this.context = context;
        this.preferences = preferences;
        this.configuration = configuration;
        this.secretsProvider = secretsProvider;
        this.userIdSubject = userIdSubject;
        this.requester = requester;

        // With a keystore, each stored encrypted value is decrypted and encrypted again under the
        // current key. One exception in either step skips editor.apply, so neither entry is
        // rewritten and the old ciphertexts stay.
        if (keystore != null) {
            this.keystore = keystore;

            // Re-encrypt the stored encrypted_session_id and encrypted_user_id
            String encryptedSessionId = this.preferences.getString("encrypted_session_id", null);
            String encryptedUserId = this.preferences.getString("encrypted_user_id", null);
            try {
                SharedPreferences.Editor editor = this.preferences.edit();
                // Null and empty entries are skipped, so a user who never logged in causes no
                // keystore calls.
                if (encryptedSessionId != null && !encryptedSessionId.isEmpty()) {
                    CLog.d("UserManager", "reencrypting session id");
                    String decryptedSessionId = this.keystore.decrypt(encryptedSessionId);
                    String newEncryptedSessionId = this.keystore.encrypt(decryptedSessionId);
                    editor.putString("encrypted_session_id", newEncryptedSessionId);
                }
                if (encryptedUserId != null && !encryptedUserId.isEmpty()) {
                    CLog.d("UserManager", "reencrypting user id");
                    String decryptedUserId = this.keystore.decrypt(encryptedUserId);
                    String newEncryptedUserId = this.keystore.encrypt(decryptedUserId);
                    editor.putString("encrypted_user_id", newEncryptedUserId);
                }
                editor.apply();
            } catch (Exception e) {
                CLog.w("UserManager", "Failed to reencrypt encrypted user information", null);
            }
        } else {
            this.keystore = null;
        }

        // A blank plain user id is removed so initializeUserSecret falls through to the encrypted
        // entry instead of taking the blank value as the secret.
        String userId = this.preferences.getString("user_id", null);
        if (userId != null && (userId.isEmpty() || userId.equals(""))) {
            CLog.w("UserManager", "Clearing empty user id", null);
            this.preferences.edit().remove("user_id").apply();
        }

        initializeUserSecret();
        initializeSessionId();

        // emit last-known value
        this.userIdSubject.onNext(this.preferences.getLong(PUBLIC_USER_ID_KEY, 0));
    }

    /**
     * Static entry point that the authenticatePin and register response observers use to save a
     * login result on the given manager.
     */
    public static void saveAuthResponse(UserManager manager, LoginRegisterResponse response) {
        manager.saveProfileAfterAuth(response);
    }

    /**
     * Looks for the secret first in the plain user_id entry, then in encrypted_user_id through the
     * keystore. Three mixed states log the user out through setUserID(null, 0, null), which
     * removes all five identity keys: decryption throws, an encrypted id exists but no keystore is
     * enabled, or a public id exists with no secret entry at all. The resolved value is only
     * logged in shortened form.
     */
    @SuppressLint("NewApi")
    private void initializeUserSecret() {
        String userId = null;

        userId = preferences.getString("user_id", null); // try SP
        if (userId != null)
            CLog.v("UserManager", "initializeUserSecret: used SP");
        else {
            String encryptedUserId = preferences.getString("encrypted_user_id", null);
            if (encryptedUserId != null) { // try keystore
                if (keystore != null) {
                    try {
                        userId = keystore.decrypt(encryptedUserId);
                        if (userId != null)
                            CLog.v("UserManager", "initializeUserSecret: used keystore");
                    } catch (Exception e) {
                        CLog.e("UserManager", "initializeUserSecret: failed. Logging out user.", e);
                        setUserID(null, 0, null);
                    }
                }
                else {
                    CLog.e("UserManager", "initializeUserSecret: keystore not enabled, but only possible user_id is encrypted. Logging out user.");
                    setUserID(null, 0, null);
                }
            }
            else if(preferences.getLong(PUBLIC_USER_ID_KEY, 0) != 0){
                CLog.e("UserManager", "initializeUserSecret: short user id found, but neither user secret found. Logging out user.");
                setUserID(null, 0, null);
            }
            // else neither exist. never logged in
        }
        TextHelper.logVerboseObject("initializeUserSecret: ", StringUtils.getShortenedString(userId, 4), "UserManager");
    }

    /**
     * get an instance of this implementation
     *
     * @param context the application context
     * @return An instance of the {@link UserManager}
     */
    public static synchronized UserManager get(Context context) {
        // Builds the object graph once under the class lock. The keystore exists only when
        // enable_keystore is true, and the secrets provider, the requester and the manager share
        // that keystore and the one subject. The manager keeps the application context rather than
        // the caller's.
        if (instance == null) {
            SharedPreferences internalPrefs = Sp.get(context);
            Configuration configuration = AppConfiguration.getConfiguration(context);
            InternalConfiguration internalConfig =  InternalConfiguration.get(context);
            boolean keystoreEnabled = internalPrefs.getBoolean("enable_keystore", AppConfiguration.PREF_ENABLE_KEYSTORE_DEFAULT);
            KeystoreHelper keystore = keystoreEnabled ? KeystoreHelper.getInstance(context) : null;
            BehaviorSubject<Long> userIdSubject = BehaviorSubject.create();
            SessionSource secretsProvider = new SdkSecretsProvider(internalPrefs, keystore, userIdSubject);
            instance = new UserManager(context.getApplicationContext(), Sp.get(context), configuration, internalConfig,
                    secretsProvider, keystore, userIdSubject, new PassThruRequester(context, configuration, secretsProvider));
        }
        return instance;
    }

    /**
     * Replaces the shared instance; later get(Context) calls return it without building a new one.
     */
    public static synchronized void set(UserManager instance) {
        com.talvario.sdk.UserManager.instance = instance;
    }

    /**
     * authenticate with the pin code that has been received and authenticate the user.
     *
     * @param request the input for the authenticatePin call
     * @param observer observer registered to receive the authentication pin response, or errors.
     */
    public boolean authenticatePin(AuthPinRequest request, Observer<AuthPinResponse<CoreProfile>> observer) {
        // Returns false and sends nothing when a user is already authenticated. The anonymous
        // TypeToken keeps the generic response type so the response can be deserialized as
        // AuthPinResponse<CoreProfile>.
        if (isAuthenticated()) {
            CLog.w(TAG, "authenticatePin called when the user is already authenticated", null);
            return false;
        }
        Type type = new TypeToken<AuthPinResponse<CoreProfile>>() {}.getType();
        authenticatePin(request, type, observer);
        return true;
    }

    /**
     * A null flag changes nothing, and an external detector (EXTERNAL_WITH_TAG or EXTERNAL_ONLY)
     * is never replaced. Otherwise true selects TAG and false selects PHONE_ONLY.
     */
    public void changeDriveDetectorIfNecessary(Boolean tagged) {
        if (tagged == null)
            return;
        if (configuration.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG ||
                configuration.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_ONLY) {
            return; // do not change back external drive detector
        }
        DriveDetectorType detectorType;
        if (tagged)
            detectorType = DriveDetectorType.TAG;
        else {
            detectorType = DriveDetectorType.PHONE_ONLY;
        }
        configuration.setActiveDriveDetector(detectorType);
    }

    /**
     * deauthorize the current user from the app, and notify the app server.
     */
    public boolean deauthorize(Observer<DeauthorizeDeviceResponse> observer) {
        // Returns false without a request when no user is authenticated; otherwise it posts the
        // device id and returns true before any response arrives.
        if (!isAuthenticated()) {
            CLog.w(TAG, "deauthorize called when user already not authenticated", null);
            return false;
        }
        // On success, local state is cleared before the caller's observer sees the response, so
        // the caller already observes a logged-out manager.
        AppServerResponseObserver<DeauthorizeDeviceResponse> responseObserver = new AppServerResponseObserver<DeauthorizeDeviceResponse>(observer) {
            @Override
            public void onNext(DeauthorizeDeviceResponse deauthorizeDeviceResponse) {
                CLog.i(TAG, null, "User deauthorized with server", null);
                deauthorizeLocal();
                super.onNext(deauthorizeDeviceResponse);
            }

            @Override
            public void onError(Throwable t) {
                if (t instanceof NetworkException) {
                    NetworkException e = (NetworkException) t;
                    int code = e.httpCode;
                    CLog.w(TAG, "deauthorize returned httpCode " + code, null);
                    // Only client errors from 400 to 499 also clear local state; for example a 401
                    // logs the user out locally, while a 503 or a non-network error keeps the
                    // stored identity. In every case the error is then forwarded to the caller.
                    if (code >= 400 && code < 500) {
                        deauthorizeLocal();
                    }
                } else {
                    CLog.w(TAG, "deauthorize exception " + t.getMessage(), null);
                }
                super.onError(t);
            }

        };
        DeauthorizeDeviceRequest requestObj = new DeauthorizeDeviceRequest(configuration.getDeviceID());
        requester.post(DEAUTHORIZE_DEVICE_URI, null, requestObj, DeauthorizeDeviceRequest.class,
                null, null, DeauthorizeDeviceResponse.class, responseObserver, null);
        return true;
    }

    /**
     * A failure to clear the HTTP cache is logged and does not stop the rest. The whole
     * preferences file is cleared, including the email, the profile dates and the schedule flag.
     * setUserID then sees the old nonzero public id on the subject, so it publishes 0 and sends
     * the auth-change broadcast.
     */
    public synchronized void deauthorizeLocal() {
        try {
            requester.clearHttpCache();
            CLog.v(TAG, "PassThruRequester cleared HttpCache");
        } catch (Exception e) {
            CLog.e(TAG, "deauthorize: failed to clear PassThru HTTP cache", e);
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();

        CLog.i(TAG, null, "deauthorize: shared preferences cleared", null);
        setUserID(null, 0,null);
    }

    /**
     * get the number of days remaining in this trial, according to current phone time and the user's expiration date.
     */
    public int getDaysRemainingInTrial() {
        // A missing expiry (read as 0) means no limit, and Integer.MAX_VALUE is returned.
        long expTs = preferences.getLong("com.talvario.drivewell.PROFILE_EXPIRATION_TS", 0);

        int daysRemaining;
        if (expTs == 0)
            daysRemaining = Integer.MAX_VALUE; // new users who haven't logged in or renewed.
        else {
            // 86,400,000 ms per day; the int product fits, and the division below is done in
            // double.
            final double MS_PER_DAY = 1000 * 60 * 60 * 24;

            // Days are rounded up. An expiry 36 hours away gives 1.5, which becomes 2. One 12
            // hours in the past gives -0.5, and ceil gives -0.0, which casts to 0. So hasPassed
            // stays false for the first day after expiry, although isUserActive already treats 0
            // as inactive.
            double msRemaining = expTs - new Date().getTime();
            double daysRemainingD = msRemaining / MS_PER_DAY;
            daysRemaining = (int)Math.ceil(daysRemainingD);
            CLog.d(TAG, "daysRemaining=" + daysRemaining);
        }

        boolean hasPassed = (daysRemaining < 0);
        if (preferences.contains("com.talvario.drivewell.PROFILE_EXPIRATION_TS")) {
            // Logs once per change of state. The default is !hasPassed, so the first check with no
            // stored flag always logs and stores it, and later checks log only when the state
            // flips. set clears the flag whenever the dates change, so a new date is logged again.
            if (preferences.getBoolean("EXPIRATION_DATE_LOGGED", !hasPassed) != hasPassed) {
                CLog.i(TAG, null, "User expiration_date has " + (hasPassed? "passed" : "not passed") + ". " + "expiration_date is set to "
                        + TimeZoneUtils.ISO_8610_DATEFORMAT.format(new Date(expTs)), null);
                preferences.edit().putBoolean("EXPIRATION_DATE_LOGGED", hasPassed).apply();
            }
        }

        return daysRemaining;
    }

    /**
     * the app server will respond with the user's up-to-date basic profile details in a {@link s}.
     *
     * @param observer            the observer that receives the onNext and onError responses from requesting the profile
     */
    public boolean getProfile(Observer<CoreProfile> observer) {
        // Returns false without a request when not authenticated; otherwise the generic getProfile
        // stores the response before forwarding it.
        if (!isAuthenticated()) {
            CLog.w(TAG, "getProfile called when the user is not authenticated", null);
            return false;
        }
        getProfile(CoreProfile.class, observer);
        return true;
    }

    public SessionSource getSecretsProvider() {
        return secretsProvider;
    }

    /**
     * Email saved by setUserEmail; it is null after deauthorizeLocal clears the preferences or
     * when none was ever given.
     */
    public String getUserEmail() {
        return preferences.getString("com.talvario.drivewell.PROFILE_USER_EMAIL_KEY", null);
    }

    /**
     * get the externally visible user ID
     */
    public long getUserID() {
        // Reads the subject's current value, which is 0 after any logout path.
        return userIdSubject.getValue().longValue();
    }

    public boolean isAfterStartRecordingDate() {
        // A stored value of 0 or less means no start date, so recording is allowed. For example, a
        // start date one hour in the future gives false until that moment passes.
        long startRecordingDateTs = preferences.getLong("START_RECORDING_DATE_KEY", 0);
        boolean isAfter = startRecordingDateTs <= 0 || startRecordingDateTs < System.currentTimeMillis();
        TextHelper.logVerboseBool("isAfterStartRecordingDate ", isAfter, TAG);
        if (preferences.contains("START_RECORDING_DATE_KEY")) {
            // Same log-once-per-transition rule as the expiry check, using its own flag key.
            if (preferences.getBoolean("START_RECORDING_DATE_LOGGED_KEY", !isAfter) != isAfter) {
                CLog.i(TAG, null, "User start_recording_date has " + (isAfter? "passed" : "not passed") + ". "
                        + "start_recording_date is set to " + TimeZoneUtils.ISO_8610_DATEFORMAT.format(new Date(startRecordingDateTs)), null);
                preferences.edit().putBoolean("START_RECORDING_DATE_LOGGED_KEY", isAfter).apply();
            }
        }
        return isAfter;
    }

    /**
     * is the user authenticated within the CMT SDK.
     * Checks the short user id and the locally cached user secret.
     */
    public synchronized boolean isAuthenticated() {
        // Either signal is enough: a nonzero public id or a non-null secret from the provider. So
        // a state with a secret but public id 0 still counts as authenticated.
        return getUserID() != 0 || secretsProvider.getUserSecret() != null;
    }

    /**
     * return true if recording should happen
     *
     * @return true if we would prefer to start recording
     */
    public boolean isDriveDetectionActive() {
        // Checked in order: an active user, then the server allowance, then the client allowance.
        // The first one that fails returns false.
        if (!isUserActive()) {
            return false;
        }
        // server control
        if (!configuration.isDriveDetectionAllowedByServer()) {
            return false;
        }

        // feature disabling by user
        if (!configuration.isDriveDetectionAllowedByClient()) {
            return false;
        }
        return true;
    }

    public boolean isUserActive() {
        // Both must hold: more than 0 whole days left in the trial and a start date that has
        // passed. The trial call runs first, so its expiry logging happens even when it decides
        // the result.
        return getDaysRemainingInTrial() > 0 && isAfterStartRecordingDate();
    }

    /**
     * Local logout only; nothing is posted to the server.
     */
    public void onNotAuthorizedResponse() {
        CLog.w(TAG, "Received NOT_AUTHORIZED response from server. Deauthorizing user", null);
        deauthorizeLocal();
    }

    /**
     * the app server will respond with "onComplete" in a {@link s} when preregistered,
     * or with the reason for an error. preregister will send the new user account object to the app server.
     *
     * @param profile             the new user account object
     * @param observer            the observer that receives the onNext and onError responses from pre-registering a new account
     */
    public boolean preregister(CoreProfile profile, Observer<PreregisterResponse<CoreProfile>> observer) {
        // Refuses when already authenticated; a successful preregistration stores the returned
        // profile but does not log the user in.
        if (isAuthenticated()) {
            CLog.w(TAG, "preregister called when the user is already authenticated", null);
            return false;
        }
        Type type = new TypeToken<PreregisterResponse<CoreProfile>>() {}.getType();
        preregister(CoreProfile.class, profile, type, observer);
        return true;
    }

    public void refreshSessionId(String authCode, Consumer<RefreshSessionResponse> consumer) {
        synchronized (this) {
            // A null, empty or whitespace-only auth code never reaches the server.
            if (authCode == null || authCode.trim().length() == 0) {
                if (consumer != null) {
                    // throws a NullPointerException
                    throw null;
                } else
                    CLog.w(TAG, "authCode null or invalid format", null);
                return;
            }
            synchronized (this) {
                // Only one refresh may be in flight; a second call while the flag is set posts
                // nothing.
                if (refreshingSession) {
                    String msg = "Concurrent calls to refreshSessionId detected";
                    if (consumer != null){
                        // throws a NullPointerException
                        throw null;
                    }
                    else
                        CLog.w(TAG, msg, null);
                    return;
                }
                refreshingSession = true;
            }
            Observer observer = new Observer<RefreshSessionResponse>() {
                @Override
                public void onSubscribe(Disposable disposable) { }

                @Override
                public void onNext(RefreshSessionResponse response) {
                    // The new session id goes through setSessionId, which ignores null and skips
                    // an unchanged value.
                    setSessionId(response.sessionId);
                }

                @Override
                public void onError(Throwable t) {
                    synchronized (UserManager.this) {
                        refreshingSession = false;
                    }
                }

                @Override
                public void onComplete() {
                    synchronized (UserManager.this) {
                        refreshingSession = false;
                    }
                }
            };
            requester.post(REFRESH_SESSION_URI, null,
                    new RefreshSessionRequest(authCode), RefreshSessionRequest.class,
                    null, null,
                    RefreshSessionResponse.class, observer, false);
        }
    }

    /**
     * the app server will respond with "onComplete" in a {@link s} when registered,
     * or with the reason for an error.
     *
     * @param profile             { @link CoreProfile} : profile object with all the user details
     * @param observer            the observer that receives the onNext and onError responses from registering an account
     */
    public boolean register(CoreProfile profile, Observer<RegisterResponse<CoreProfile>> observer) {
        // The email is stored before the request is sent, so it stays stored even if registration
        // fails.
        if (isAuthenticated()) {
            CLog.w(TAG, "register called when the user is already authenticated", null);
            return false;
        }
        String email = profile.email;
        setUserEmail(email);

        Type type = new TypeToken<RegisterResponse<CoreProfile>>() {}.getType();
        register(CoreProfile.class, profile, type, observer);
        return true;
    }

    /**
     * sends your email address to the app server and app sever will respond with {@link s} when your pin code has been received.
     * Call this first to start authorization, then call authenticatePin once the user has received
     * a PIN on their email.
     *
     * @param request {@link com.talvario.sdk.types.RequestPinRequest}  holding the json to request a pin code
     * @param observer the observer that receives the onNext and onError responses from requesting a pin
     */
    public boolean requestPin(RequestPinRequest request, Observer<RequestPinResponse> observer) {
        // Refuses when already authenticated; a non-null email in the request is stored before
        // posting so later profile reads can return it.
        if (isAuthenticated()) {
            CLog.w(TAG, "requestPin called when the user is already authenticated", null);
            return false;
        }
        TextHelper.logVerboseObject("requestPin ", request, TAG);
        if (request.email != null)
            setUserEmail(request.email);
        requester.post(REQUEST_PIN_URI, null, request,
                RequestPinRequest.class, null, null,
                RequestPinResponse.class, observer, null);
        return true;
    }

    /**
     * change account for an authenticated user.
     *
     * @param profile             {@link CoreProfile} : new profile object holding changes
     * @param observer            the observer that receives the onNext and onError responses from changeAccount call
     * @return true if request was made, false if called when not logged in
     */
    public boolean setProfile(CoreProfile profile, Observer<CoreProfile> observer) {
        // Returns false without a request when not authenticated; the generic setProfile stores
        // the server's reply.
        if (!isAuthenticated()) {
            CLog.w(TAG, "setProfile called when the user is not authenticated", null);
            return false;
        }
        setProfile(CoreProfile.class, profile, CoreProfile.class, observer);
        return true;
    }

    // Skips the update when the sessionId is unchanged.
    public void setSessionId(String sessionId) {
        // The new value is compared with the provider's current session id, and an equal value
        // writes nothing.
        if (sessionId == null) {
            CLog.w(TAG, "setSessionId: ignoring null unencryptedSessionId", null);
            return;
        }
        String old = secretsProvider.getSessionId();
        if (sessionId.equals(old)) {
            CLog.di(TAG, "setSessionId", "unchanged " + StringUtils.getShortenedString(sessionId, 4), null);
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        try {
            // Encrypted storage replaces the plain entry. Any exception from encryption, including
            // a call on a keystore that was never created, makes the catch store the plain value
            // and drop the encrypted one.
            editor.putString("encrypted_session_id", keystore.encrypt(sessionId));
            editor.remove("session_id");
        } catch (Exception e) {
            CLog.w(TAG, "Failed to encrypt sessionId with Keystore " + e, null);
            editor.putString("session_id", sessionId);
            editor.remove("encrypted_session_id");
        }
        editor.apply();
        CLog.i(TAG, "setSessionId", "changed " + StringUtils.getShortenedString(old, 4) + "->" + StringUtils.getShortenedString(sessionId, 4));
    }

    /**
     * A call counts as "no change" only when the public id matches and the secrets are both null
     * or equal; the session id is not compared. For example, with public id 42 and secret "abc"
     * stored, setUserID("abc", 42, "s2") returns early and leaves the old session id in place.
     */
    @SuppressLint("NewApi")
    public synchronized void setUserID(String userId, long publicUserId, String sessionId) {
        long existingPublicUserId = userIdSubject.getValue() == null ? -1 : getUserID();
        String existingUserId = secretsProvider.getUserSecret();
        CLog.v("UserManager", "setUserId shortUserId: new=" + publicUserId + " old=" + existingPublicUserId + " userSecret: new="
                + StringUtils.getShortenedString(userId, 4) + " old=" + StringUtils.getShortenedString(existingUserId, 4));

        if (publicUserId == existingPublicUserId && ((userId == null && existingUserId == null) || (userId != null && userId.equals(existingUserId)))) {
            CLog.v("UserManager", "setUserID: no change");
            return;
        }

        boolean useKeystore = false;
        // A non-empty secret means login. It must come with a nonzero public id and a non-null
        // session id, otherwise CmtRuntimeException is thrown before anything is written. A null
        // or empty secret takes the logout branch.
        if (userId != null && !userId.isEmpty()) { // authenticating
            if (publicUserId == 0)
                throw new CmtRuntimeException("shortUserId cannot be 0 when setting non-null userId");
            if (sessionId == null)
                throw new CmtRuntimeException("sessionId cannot be null when setting non-null userId");
            SharedPreferences.Editor editor = preferences.edit();

            // try keystore
            if (keystore != null) {
                // The encrypted user id is written with its own editor at once, and the other
                // keystore changes wait for the shared editor below. If encrypting the session id
                // then throws, the fallback removes encrypted_user_id again so only the plain
                // entries remain.
                try {
                    String encryptedUserId = keystore.encrypt(userId);
                    CLog.v("UserManager", "putUserId " + StringUtils.getShortenedString(userId, 4) + "->" + StringUtils.getShortenedString(encryptedUserId));
                    preferences.edit().putString("encrypted_user_id", encryptedUserId).apply();

                    editor.putString("encrypted_session_id", keystore.encrypt(sessionId));
                    editor.remove("session_id");

                    editor.remove("user_id"); // user id is saved to keystore, remove value from SP
                    useKeystore = true;
                } catch (Exception e) {
                    useKeystore = false;
                    CLog.e(TAG, "setUserID: Failed to store userId and sessionId in keychain", e);
                }
            }

            // Fallback to SP if not enabled or failed
            if (!useKeystore) {
                editor.putString("user_id", userId);
                editor.putString("session_id", sessionId);
                editor.remove("encrypted_session_id");
                editor.remove("encrypted_user_id"); // if user id was not saved to keystore, remove value from encrypted SP
            }
            // The public id is written in both storage modes, in the same apply as the session
            // entries.
            editor.putLong(PUBLIC_USER_ID_KEY, publicUserId);
            editor.apply();
        } else { // de-authenticating
            // Logout removes all five identity keys and forces the published id to 0, whatever
            // public id was passed in.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("user_id");
            editor.remove(PUBLIC_USER_ID_KEY);
            editor.remove("encrypted_user_id");
            editor.remove("session_id");
            editor.remove("encrypted_session_id");
            editor.apply();
            publicUserId = 0;
        }
        CLog.i(TAG, null, "setUserId " + publicUserId + (useKeystore ? " keystore" : " SP") + " sessionId=" + StringUtils.getShortenedString(sessionId, 4)
                + " isAuth=" + (publicUserId > 0), null);

        // Subscribers receive the new public id; a value above 0 is what the log line reports as
        // authenticated.
        userIdSubject.onNext(publicUserId);

        // Announces the change to AuthReceiver, carrying the public id (0 on logout) as an extra.
        Intent i = new Intent(context, AuthReceiver.class);
        i.setAction("com.talvario.action.ACTION_USER_AUTH_CHANGE");
        i.putExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", publicUserId);
        context.sendBroadcast(i);
    }

    /**
     * Subscribe to userID changes.
     *
     * @param observer the observer receiving the user id
     */
    public void subscribe(Observer<Long> observer) {
        TextHelper.subscribeObserver(userIdSubject, observer);
    }

    /**
     * Static wrapper used by the setProfile response observer to reach the private email setter.
     */
    public static void setEmailOf(UserManager manager, String email) {
        manager.setUserEmail(email);
    }

    /**
     * Profile fields are written through the editor of Sp.get(), while old values are read from
     * this manager's preferences.
     */
    public synchronized void set(CoreProfile profile) {
        CLog.v(TAG, "set profile start saving profile " + profile);
        SharedPreferences preferences = Sp.get();
        SharedPreferences.Editor editor = preferences.edit();

        /* If the short user id is missing, don't bother saving the shortUserId unless a user secret
         * is known; setUserID stores the shortUserId for the authenticated user.
         */
        if (!preferences.contains(PUBLIC_USER_ID_KEY) && secretsProvider.getUserSecret() != null)
            editor.putLong(PUBLIC_USER_ID_KEY, profile.shortUserId);

        boolean needToLogDatesChange = false;

        Date startRecordingDate = profile.startRecordingDate;
        if (startRecordingDate != null) {
            long startRecordingDateTime = startRecordingDate.getTime();
            // The -1 default makes the first stored date count as a change.
            long lastRecordingDateTime = this.preferences.getLong("START_RECORDING_DATE_KEY", -1);
            if (startRecordingDateTime != lastRecordingDateTime) {
                editor.putLong("START_RECORDING_DATE_KEY", startRecordingDateTime);
                needToLogDatesChange = true;
            }
        }

        // A profile without an expiry removes any stored one, so getDaysRemainingInTrial then
        // returns Integer.MAX_VALUE. A profile without a start date leaves the stored start date
        // unchanged.
        Date expirationDate = profile.expirationDate;
        if (expirationDate != null) {
            long newProfileExpirationTs = expirationDate.getTime();
            long oldProfileExpirationTs = this.preferences.getLong("com.talvario.drivewell.PROFILE_EXPIRATION_TS", -1);
            if (newProfileExpirationTs != oldProfileExpirationTs) {
                editor.putLong("com.talvario.drivewell.PROFILE_EXPIRATION_TS", newProfileExpirationTs);
                needToLogDatesChange = true;
            }
        } else {
            if (this.preferences.getLong("com.talvario.drivewell.PROFILE_EXPIRATION_TS", -1) != -1) {
                CLog.i(TAG, null, "Expiration date removed for user", null);
                needToLogDatesChange = true;
                editor.remove("com.talvario.drivewell.PROFILE_EXPIRATION_TS");
            }
        }
        // Clearing both "logged" flags makes the next date checks log their state again for the
        // new dates.
        if (needToLogDatesChange) {
            CLog.i(TAG, null, "startRecordingDate=" + profile.startRecordingDate + " expirationDate=" + profile.expirationDate, null);
            editor.remove("START_RECORDING_DATE_LOGGED_KEY");
            editor.remove("EXPIRATION_DATE_LOGGED");
        }

        // A null profile email keeps the stored email; a non-null one is written right away
        // through its own preference call.
        if (profile.email != null)
            setUserEmail(profile.email);

        // apply preference edits
        editor.apply();

        // callbacks into other elements in the SDK
        changeDriveDetectorIfNecessary(profile.tagUser);

        // A missing schedule flag counts as false, so the schedule is turned off.
        if (profile.getDriveRecordingSchedule != null) {
            setFleetUser(profile.getDriveRecordingSchedule.booleanValue());
        } else {
            setFleetUser(false);
        }

        CLog.v(TAG, "set profile end");
    }

    /**
     * A null email deletes the stored key instead of storing null.
     */
    private void setUserEmail(String userEmail) {
        TextHelper.logVerboseObject("setUserEmail ", userEmail, TAG);
        if (userEmail == null)
            Sp.deleteSharedPreference(preferences, "com.talvario.drivewell.PROFILE_USER_EMAIL_KEY", TAG);
        else
            Sp.putSharedPreference(preferences, "com.talvario.drivewell.PROFILE_USER_EMAIL_KEY", userEmail, TAG);
    }

    /**
     * On success the profile is stored through set, then its email is replaced with the locally
     * stored one before it is forwarded, so callers see the email held on the device.
     */
    public <T extends CoreProfile> void getProfile(Type type, Observer<T> observer) {
        CLog.v("UserManager", "getProfile");
        AppServerResponseObserver<T> responseObserver = new AppServerResponseObserver<T>(observer) {
            @Override
            public void onNext(T profile) {
                set(profile);
                profile.email = getUserEmail();
                super.onNext(profile);
            }
        };
        requester.get(GET_PROFILE_URI, null, null, null,
                type, responseObserver, null, false);
    }

    /**
     * After storing the server's reply, the email saved is the one from the submitted profile, not
     * from the reply. A submitted null email therefore deletes the stored email.
     */
    public <T extends CoreProfile> void setProfile(Type requestType, T profile, Type responseType,
                                                          Observer<T> observer) {
        AppServerResponseObserver responseObserver = new AppServerResponseObserver<T>(observer) {
            @Override
            public void onNext(T updatedProfile) {
                set(updatedProfile);
                UserManager.setEmailOf(UserManager.this, profile.email);
                super.onNext(updatedProfile);
            }
        };
        requester.post(UPDATE_PROFILE_URI, null, profile, requestType, null,
                null, responseType,
                responseObserver, null);
    }

    /**
     * On success the login is saved through saveAuthResponse before forwarding, so the caller's
     * onNext already sees the manager authenticated.
     */
    public <T extends CoreProfile> void authenticatePin(AuthPinRequest request,
                                                               Type type,
                                                               Observer<AuthPinResponse<T>> observer) {
        TextHelper.logVerboseObject("authenticatePin ", request, TAG);
        AppServerResponseObserver<AuthPinResponse<T>> responseObserver = new AppServerResponseObserver<AuthPinResponse<T>>(observer) {
            @Override
            public void onNext(AuthPinResponse<T> response) {
                UserManager.saveAuthResponse(UserManager.this, response);
                super.onNext(response);
            }
        };
        requester.post(AUTHENTICATE_PIN_URI, null, request,
                AuthPinRequest.class, null, null,
                type, responseObserver, null);
    }

    /**
     * Only a non-null returned profile is stored; the user's identity keys are not touched.
     */
    public <T extends CoreProfile> void preregister(Type requestType, T profile, Type responseType,
                                                           Observer<PreregisterResponse<T>> observer) {
        TextHelper.logVerboseObject("preregister ", profile, TAG);
        AppServerResponseObserver<PreregisterResponse<T>> callbackSubscriber = new AppServerResponseObserver<PreregisterResponse<T>>(observer) {
            @Override
            public void onNext(PreregisterResponse<T> response) {
                T profile = response.profile;
                if (profile != null) {
                    set(profile);
                }
                super.onNext(response);
            }
        };
        requester.post(PREREGISTER_URI, null, profile, requestType, null,
                null, responseType,
                callbackSubscriber, null);
    }

    /**
     * Saves the login. A response without a profile uses public id 0, so when it carries a
     * non-null secret, setUserID throws CmtRuntimeException and nothing is saved. setUserID runs
     * before set, so set finds the public id key already written.
     */
    private void saveProfileAfterAuth(LoginRegisterResponse response) {
        TextHelper.logVerboseObject("saveProfileAfterAuthInBg ", response, TAG);
        String userId = response.userID;
        // Note that user may not have a profile in some cases
        long shortUserId = response.profile == null ? 0 : response.profile.shortUserId;
        setUserID(userId, shortUserId, response.sessionId);
        if (response.profile != null)
            set(response.profile);
        else
            CLog.e("UserManager", "Auth returned null profile");
    }

    /**
     * Same flow as authenticatePin: on success the response is saved as a login before the
     * caller's observer gets it.
     */
    public <T extends CoreProfile> void register(Type requestType, T profile, Type responseType,
                                                        Observer<RegisterResponse<T>> observer) {
        TextHelper.logVerboseObject("register ", profile, TAG);
        AppServerResponseObserver<RegisterResponse<T>> responseObserver = new AppServerResponseObserver<RegisterResponse<T>>(observer) {
            @Override
            public void onNext(RegisterResponse<T> response) {
                UserManager.saveAuthResponse(UserManager.this, response);
                super.onNext(response);
            }
        };
        requester.post(REGISTER_URI, null, profile, requestType, null,
                null, responseType,
                responseObserver, null);
    }

    /**
     * Does nothing when the configuration already matches. Otherwise it stores
     * enable_off_duty_schedule and broadcasts the new on/off value to FleetScheduleReceiver.
     */
    private void setFleetUser(boolean enableSchedule) {
        if (configuration.isFleetUser() == enableSchedule) {
            CLog.v("UserManager", "changeIsFleetAccountIfNecessary: no change");
            return;
        }

        CLog.i(TAG, null, "setFleetUser " + enableSchedule, null);
        preferences.edit().putBoolean("enable_off_duty_schedule", enableSchedule).apply();

        Intent fleetIntent = new Intent(context, FleetScheduleReceiver.class);
        fleetIntent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_START_STOP");
        fleetIntent.putExtra("com.talvario.fleet.extra.EXTRA_RECORDING_SCHEDULE_START_STOP", enableSchedule);
        context.sendBroadcast(fleetIntent);
    }

    /**
     * With a secret and no session entry, the session id starts out equal to the secret. With only
     * a plain session id, it is moved to encrypted storage; a failure, including a missing
     * keystore, keeps the plain value. Any other mix with a secret is left alone. Without a
     * secret, both session entries are removed.
     */
    private void initializeSessionId() {
        String userSecret = secretsProvider.getUserSecret();
        String sessionId = preferences.getString("session_id", null);
        String encryptedSessionId = preferences.getString("encrypted_session_id", null);
        if (userSecret != null) {
            if (sessionId == null && encryptedSessionId == null) {
                CLog.w(TAG, "Initializing sessionId from userSecret", null);
                setSessionId(userSecret);
            } else if (sessionId != null && encryptedSessionId == null){
                try {
                    String encryptedSessionId1 = keystore.encrypt(sessionId);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("encrypted_session_id", encryptedSessionId1);
                    editor.remove("session_id");
                    editor.apply();
                    CLog.i(TAG, null, "Upgraded sessionId to use encryption " + StringUtils.getShortenedString(sessionId, 4) + "->" + StringUtils.getShortenedString(encryptedSessionId1, 4), null);
                } catch (Exception e) {
                    // keep the unencrypted sessionId; no need to log out the user for this
                    TextHelper.logWarnObject("Failed to upgrade sessionId to use encryption ", e, TAG, null);
                }
            } // else sessionId initialized from normal pathway
        } else {
            if (sessionId != null) {
                preferences.edit().remove("session_id").apply();
                CLog.w(TAG, "Removed INTERNAL_SESSION_ID_KEY", null);
            }
            if (encryptedSessionId != null) {
                preferences.edit().remove("encrypted_session_id").apply();
                CLog.w(TAG, "Removed INTERNAL_ENCRYPTED_SESSION_ID_KEY", null);
            }
        }
    }

    private static final String TAG = "UserManager";
    /**
     * Server paths passed to the requester's post and get calls by the request methods above.
     */
    private static final String DEAUTHORIZE_DEVICE_URI = "/mobile/v3/deauthorize_device";
    private static final String REQUEST_PIN_URI = "/mobile/v3/login_step1";
    private static final String AUTHENTICATE_PIN_URI = "/mobile/v3/login_step2";
    private static final String REGISTER_URI = "/mobile/v3/register";
    private static final String PREREGISTER_URI = "/mobile/v3/preregister";
    private static final String UPDATE_PROFILE_URI = "/mobile/v3/update_profile";
    private static final String GET_PROFILE_URI = "/mobile/v3/get_profile";
    private static final String REFRESH_SESSION_URI = "/mobile/v3/refresh_session";
}
