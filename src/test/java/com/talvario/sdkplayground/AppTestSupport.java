package com.talvario.sdkplayground;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backendstub.BackendStub;

import java.nio.file.Paths;

/** Shared by the job tests: the backend stand-in on the port that R.string.server_endpoint names. */
public final class AppTestSupport {
    private static BackendStub backend;

    private AppTestSupport() {
    }

    public static synchronized BackendStub backend() {
        if (backend == null) {
            try {
                backend = BackendStub.start(BackendStub.DEFAULT_PORT, Paths.get("stubs/java/backendstub/backend-data.json"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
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
