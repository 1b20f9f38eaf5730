/*
 * Supplies the session id, the user secret and the numeric user id from shared preferences,
 * decrypting encrypted copies through the keystore helper when they exist, and relays user id
 * changes from a BehaviorSubject. For each secret, an encrypted value takes precedence over the
 * plain one, and a failed decryption falls back to the plain value, which may be null. Subscribers
 * receive updates on the subscribing thread's Looper when that thread is a HandlerThread, and on
 * the main thread otherwise.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import com.talvario.sdk.secrets.KeystoreHelper;
import com.talvario.sdk.secrets.SessionSource;

import app.text.TextHelper;
import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class SdkSecretsProvider implements SessionSource {

    private static final String TAG = "SdkSecretsProvider";

    public final SharedPreferences prefs;
    public final KeystoreHelper keystore;

    /**
     * As a BehaviorSubject, it replays its latest user id to each new subscriber before any later
     * changes.
     */
    public final BehaviorSubject<Long> userIdSource;

    public SdkSecretsProvider(SharedPreferences prefs, KeystoreHelper keystore, BehaviorSubject<Long> userIdSource) {
        this.prefs = prefs;
        this.keystore = keystore;

        this.userIdSource = userIdSource;
    }

    private Scheduler currentScheduler() {
        boolean handlerThread = (Thread.currentThread() instanceof HandlerThread);
        // Example: subscribe called from a HandlerThread gets a scheduler on that thread's Looper;
        // called from a plain worker thread, it falls back to the main thread.
        return handlerThread ? AndroidSchedulers.from(((HandlerThread) (Thread.currentThread())).getLooper())
                : AndroidSchedulers.mainThread();
    }

    @Override
    public String getSessionId() {
        String sessionId = prefs.getString("session_id", null);
        String encryptedSessionId = prefs.getString("encrypted_session_id", null);
        // If decryption throws, sessionId keeps the plain value read above.
        if (null != encryptedSessionId) {
            try {
                sessionId = keystore.decrypt(encryptedSessionId);
            } catch (Exception e) {
                CLog.e(TAG, "Failed to decrypt session id in the secrets provider", e);
            }
        }
        long shortUserId = getUserID();
        // A nonzero user id means a user is known, so a missing session id is logged as an error;
        // the null is still returned.
        if (shortUserId != 0 && null == sessionId) {
            CLog.e(TAG, "getSessionId: cannot access sessionId when shortUserId=" + shortUserId);
        }
        return sessionId;
    }

    public long getUserID() {
        // 0 stands for no user, which the check in getSessionId relies on.
        return prefs.getLong("short_user_id", 0L);
    }

    @SuppressLint("NewApi")
    @Override
    public String getUserSecret() {
        String secretValue = prefs.getString("user_id", null);
        String secretValueEncrypted = prefs.getString("encrypted_user_id", null);
        // Unlike getSessionId, this checks the keystore for null; without one, the encrypted value
        // is ignored.
        if (null != keystore && null != secretValueEncrypted) {
            try {
                secretValue = keystore.decrypt(secretValueEncrypted);
            } catch (Exception e) {
                CLog.e(TAG, "getUserSecret: failed", e);
            }
        } else if (null == secretValue && null != secretValueEncrypted) {
            // Reached when only an encrypted secret exists and there is no keystore to read it, so
            // null is returned.
            CLog.e(TAG, "getUserSecret: keystore not enabled, but only possible user_id is encrypted");
        }
        // the secret itself is never written to the log
        TextHelper.logVerboseObject("getUserSecret: ", secretValue == null ? null : "<redacted>", TAG);
        return secretValue;
    }

    @Override
    public void subscribe(Observer<Long> subscriber) {
        // observeOn moves delivery to the thread chosen by currentScheduler at the time subscribe
        // is called.
        userIdSource.observeOn(currentScheduler()).subscribe(subscriber);
    }
}
