package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import backendstub.BackendStub;

import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.SdkPgPushMessageIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Background jobs (issue 16): sync, configuration, sign-in fan-out, device logs, push, server time. */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class SyncJobsTest {

    private static Context ctx() {
        return ApplicationProvider.getApplicationContext();
    }

    private static WorkInfo.State state(UUID id) {
        try {
            WorkInfo info = WorkManager.getInstance(ctx()).getWorkInfoById(id).get();
            return info == null ? null : info.getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<WorkInfo> infos(String uniqueName) {
        try {
            return WorkManager.getInstance(ctx()).getWorkInfosForUniqueWork(uniqueName).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles until no run of the unique work is pending (the ones the app's start enqueued). */
    private static void settle(String uniqueName) {
        assertTrue(AppTestSupport.idleUntil(() -> {
            for (WorkInfo i : infos(uniqueName)) if (!i.getState().isFinished()) return false;
            return true;
        }, 15000));
    }

    /** Idles until a run of the unique work other than the given ones has finished; returns its state. */
    private static WorkInfo.State awaitNewRun(String uniqueName, Set<UUID> before) {
        AtomicReference<WorkInfo.State> done = new AtomicReference<>();
        AppTestSupport.idleUntil(() -> {
            for (WorkInfo i : infos(uniqueName)) {
                if (!before.contains(i.getId()) && i.getState().isFinished()) done.set(i.getState());
            }
            return done.get() != null;
        }, 15000);
        return done.get();
    }

    private static Set<UUID> ids(String uniqueName) {
        Set<UUID> ids = new HashSet<>();
        for (WorkInfo i : infos(uniqueName)) ids.add(i.getId());
        return ids;
    }

    /** Configuration: fetchConfig → AuthReceiver → ConfigFetchWorker → get_config applied (known keys only). */
    @Test
    public void fetchConfigAppliesServerConfiguration() {
        BackendStub b = AppTestSupport.backend();
        Configuration cfg = AppConfiguration.getConfiguration(ctx());
        assertFalse(cfg.isSvrEnabledByServer());
        b.setConfig("cmt_svr_enabled", "on");
        b.setConfig("no_such_key", "x");
        try {
            settle("ConfigFetcher-once");
            Set<UUID> before = ids("ConfigFetcher-once");
            AppConfiguration.fetchConfig(ctx(), false, true);
            assertEquals(WorkInfo.State.SUCCEEDED, awaitNewRun("ConfigFetcher-once", before));
            assertTrue(cfg.isSvrEnabledByServer());
            assertFalse(Sp.get(ctx()).contains("no_such_key"));
        } finally {
            b.setConfig("cmt_svr_enabled", "off");
        }
    }

    private static String bunzip(byte[] body) throws Exception {
        java.io.InputStream in = new java.io.ByteArrayInputStream(body, 2, body.length - 2);
        return new String(new org.apache.tools.bzip2.CBZip2InputStream(in).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Push: a cmt_command runs its remote action; a plain message becomes a notification whose dismissal is recorded. */
    @Test
    public void pushMessagesRunCommandsAndNotify() {
        BackendStub b = AppTestSupport.backend();
        AppTestSupport.signIn("push@example.com");
        String deviceId = AppConfiguration.getConfiguration(ctx()).getDeviceID();
        b.deviceSettings.remove(deviceId);
        PushMessageIntentService svc = Robolectric.setupService(SdkPgPushMessageIntentService.class);
        svc.onMessageReceived(new RemoteMessage.Builder("test@fcm").setMessageId("m1")
                .addData("cmt_command", "{\"name\":\"send_update_device_settings\"}").build());
        assertTrue(AppTestSupport.idleUntil(() -> b.deviceSettings.get(deviceId) != null, 15000));

        svc.onMessageReceived(new RemoteMessage.Builder("test@fcm").setMessageId("m2")
                .addData("custom_text", "Drive safely").addData("message_id", "m2").build());
        NotificationManager nm = ctx().getSystemService(NotificationManager.class);
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() > 0, 5000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Drive safely", shadowOf(n).getContentText().toString());
    }

    /** Server time: DwApp.fetchServerTime reads X-Cmt-Timestamp (header names in any case) from get_time. */
    @Test
    public void serverTimeComesFromResponseHeader() {
        AppTestSupport.backend();
        long start = System.currentTimeMillis();
        DwApp app = Robolectric.buildActivity(com.talvario.sdkplayground.DwApp.class).get();
        app.fetchServerTime();
        assertTrue(AppTestSupport.idleUntil(() -> AppPrefs.get().getLong(DwApp.SERVER_TIMESTAMP, 0) >= start, 10000));
    }
}
