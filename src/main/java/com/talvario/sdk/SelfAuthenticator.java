/*
 * Registers an anonymous user with the app server on a dedicated handler thread and reports the
 * result code to a callback. authenticate wraps a profile and the callback in an AuthRequest
 * message. AuthHandler, on the lazily created thread, passes it to performAuthentication, which
 * skips the server call when the user manager already reports the user as authenticated.
 * dispatchResult re-posts itself to the main looper when postToMain is set and it is running off
 * the main thread, then treats code 200 as success and broadcasts a configuration change before
 * calling onSuccess.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.SelfAuthCallback;
import com.talvario.sdk.util.ConcurrentUtils;

import app.text.TextHelper;

// use this class to authenticate without a known identity, obtaining a user and session id.
public class SelfAuthenticator {

    /**
     * Shared instance created by get; constructing an object directly gives it its own handler
     * thread.
     */
    public static SelfAuthenticator instance;

    // If true, the callback will be delivered on the main thread.
    public final boolean postToMain;
    public AuthHandler handler = null;
    public final CoreEnv env;

    public SelfAuthenticator(CoreEnv env, boolean postToMain) {
        this.env = env;
        this.postToMain = postToMain;
    }

    private static class AuthRequest {
        public final CoreProfile profile;
        public final SelfAuthCallback callback;
        public AuthRequest(CoreProfile profile, SelfAuthCallback callback) {
            this.profile = profile;
            this.callback = callback;
        }
    }

    /**
     * Runs on the SelfAuthenticator thread, so the network request in performAuthentication does
     * not block the thread that called authenticate.
     */
    private class AuthHandler extends Handler {
        public AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 1000 is the only message type authenticate sends; any other message is ignored.
            if (msg.what==1000)
                runAuthenticationOn(SelfAuthenticator.this, (AuthRequest)msg.obj);
        }
    }

    /**
     * Synchronized so concurrent first calls build a single instance; this instance always
     * delivers results on the main thread.
     */
    public static synchronized SelfAuthenticator get(Context context) {
        if (null == instance) {
            instance = new SelfAuthenticator(new DefaultCoreEnv(context), true);
        }
        return instance;
    }

    /**
     * Use this method to perform authentication with no known identity.
     * @param cb callback receiving the result
     */
    public synchronized void authenticate(SelfAuthCallback cb) {
        authenticate((String)null, cb);
    }

    /**
     * Use this method to perform authentication with a specific first name.
     * @param firstName you may pass null for unknown name
     * @param cb callback receiving the result
     */
    public synchronized void authenticate(String firstName, SelfAuthCallback cb) {
        // Starts the worker thread on first use; because authenticate is synchronized, two callers
        // cannot both create it.
        ensureHandler();
        CoreProfile profile = new CoreProfile();
        profile.firstName = firstName;

        // The looper handles messages one at a time, so queued requests run in the order they were
        // sent.
        Message msg = Message.obtain();
        msg.what = 1000;
        msg.obj = new AuthRequest(profile, cb);
        handler.sendMessage(msg);
    }

    private void ensureHandler() {
        if (null == handler) {
            // On a started HandlerThread, getLooper waits until the looper exists, so the handler
            // can be built right after start.
            HandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread("SelfAuthenticator",true);
            thread.start();
            handler = new AuthHandler(thread.getLooper());
        }
    }

    private void performAuthentication(AuthRequest request) {
        CLog.i("SelfAuthenticator", null, "start", null);
        AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> task;
        long shortUserId;
        // An already authenticated user gets a 200 without any server call.
        if (env.getUserManager().isAuthenticated()) {
            dispatchResult(request.callback, 200);
            return;
        }
        task = new AppServerSelfAuthenticateTask(env, request.profile);
        // A blocking request on the worker thread; the user id is read afterward, so the log shows
        // the id as it stands after the request.
        task.makeRequest();
        shortUserId = env.getUserManager().getUserID();
        dispatchResult(request.callback, task.getCode());
        CLog.i("SelfAuthenticator", null, TextHelper.concatWithLong(
                "end, shortUserId=", shortUserId
        ), null);
    }

    public static void runAuthenticationOn(SelfAuthenticator authenticator, AuthRequest request) {
        authenticator.performAuthentication(request);
    }

    private void deliverResult(SelfAuthCallback cb, int code) {
        dispatchResult(cb, code);
    }

    private void dispatchResult(SelfAuthCallback cb, int code) {
        // Example: with postToMain true and this running on the worker thread, the call posts
        // itself to the main looper and returns; the second pass finds the main looper and
        // continues.
        if (postToMain && (Looper.myLooper() != Looper.getMainLooper())) {
            new Handler(env.getContext().getMainLooper()).post(() -> dispatchResult(cb, code));
            return;
        }
        // Any code other than 200, including other 2xx codes, goes to onFailure.
        if (code==200) {
            // The local broadcast is sent only on success, before the callback runs.
            Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
            env.getLocalBroadcastManager().sendBroadcast(intent);
            cb.onSuccess();
        } else {
            cb.onFailure(code);
        }
    }
}
