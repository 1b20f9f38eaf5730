package com.talvario.sdkplayground;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import backendstub.BackendStub;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.sdk.AccountManager;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.RequestPinRequest;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

/** Shared by the job tests: the backend stand-in on the port that R.string.server_endpoint names (or backend.port). */
public final class AppTestSupport {
    private static BackendStub backend;

    private AppTestSupport() {
    }

    public static synchronized BackendStub backend() {
        if (backend == null) {
            try {
                backend = BackendStub.start(Integer.getInteger("backend.port", BackendStub.DEFAULT_PORT), Paths.get("stubs/java/backendstub/backend-data.json"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /**
     * Signs a user of the stand-in in through the app's own AccountManager (login_step1, then
     * login_step2 with the PIN the stand-in issued), as the login screens do.
     */
    public static void signIn(String email) {
        BackendStub b = backend();
        if (b.user(email) == null) {
            b.addUser(email, null, "Test");
        }
        DwApplication app = ApplicationProvider.getApplicationContext();
        AccountManager accounts = app.getModel().getAccountManager();
        AtomicReference<Object> pinReply = new AtomicReference<>();
        accounts.requestPin(RequestPinRequest.withEmail(email), pinReply::set);
        if (!idleUntil(() -> pinReply.get() != null, 10000)) {
            throw new AssertionError("no reply to login_step1");
        }
        accounts.authenticatePin(new AuthPinRequest(b.lastPin(email)).withEmail(email), null);
        if (!idleUntil(() -> app.getModel().isAuthenticated(), 10000)) {
            throw new AssertionError("not signed in");
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
