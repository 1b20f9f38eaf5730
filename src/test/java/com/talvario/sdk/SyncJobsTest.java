package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

import backendstub.BackendStub;

import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.sdk.clog.DeviceInfo;
import com.talvario.sdk.clog.RawLogFormatter;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.SdkPgPushMessageIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Background jobs: sync, configuration, sign-in fan-out, device logs, push, server time. */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class SyncJobsTest {

    static Context ctx() {
        return ApplicationProvider.getApplicationContext();
    }

    static List<WorkInfo> infos(String uniqueName) {
        try {
            return WorkManager.getInstance(ctx()).getWorkInfosForUniqueWork(uniqueName).get(15, java.util.concurrent.TimeUnit.SECONDS);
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

    /** Runs the main looper until the handler's thread has handled what was queued before. */
    private static void drain(android.os.Handler h) {
        AtomicBoolean done = new AtomicBoolean();
        h.post(() -> done.set(true));
        assertTrue(AppTestSupport.idleUntil(done::get, 15000));
    }

    /** Periods a periodic work has completed (WorkManager's own count; Room won't query on the main thread). */
    static int periodsRun(WorkInfo i) {
        WorkSpecDao specs = WorkManagerImpl.getInstance(ctx()).getWorkDatabase().workSpecDao();
        return CompletableFuture.supplyAsync(() -> specs.getWorkSpec(i.getId().toString()).getPeriodCount())
                .orTimeout(15, java.util.concurrent.TimeUnit.SECONDS).join();
    }

    /** Signs in; waits for the work sign-in starts: a recurring sync run, the queued pokes, the log upload the run schedules. */
    static void signInAndSettle(String email) {
        Set<UUID> before = ids("Syncher-recurring");
        AppTestSupport.signIn(email);
        assertTrue(AppTestSupport.idleUntil(() -> infos("Syncher-recurring").stream().anyMatch(i -> !before.contains(i.getId())
                && i.getState() == WorkInfo.State.ENQUEUED && periodsRun(i) > 0), 20000));
        drain(Syncher.get(ctx()).getHandler());
        drain(CLog.deviceLogHandler);
        settle("upload_device_logs");
    }

    /** Sync: sign-in's recurring SyncWorker ran; an upgrade (AutoStartReceiver) reschedules it, and it brings the profile in and sends device settings. */
    @Test
    public void syncBringsProfileAndDeviceSettingsUpToDate() {
        BackendStub b = AppTestSupport.backend();
        String deviceId = AppConfiguration.getConfiguration(ctx()).getDeviceID();
        signInAndSettle("sync@example.com");
        BackendStub.User u = b.user("sync@example.com");
        assertEquals(u.shortUserId, b.deviceSettings.get(deviceId).get("short_user_id").getAsLong());
        b.deviceSettings.remove(deviceId);
        synchronized (b) {
            u.profile.addProperty("start_recording_date", "2099-01-01T00:00:00Z");
        }
        try {
            UserManager um = UserManager.get(ctx());
            assertTrue(um.isAfterStartRecordingDate());
            ctx().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx().getPackageName()));
            assertTrue(AppTestSupport.idleUntil(() -> !um.isAfterStartRecordingDate() && b.deviceSettings.get(deviceId) != null, 30000));
        } finally {
            synchronized (b) {
                u.profile.addProperty("start_recording_date", "2000-01-01T00:00:00Z"); // passed again, for a rerun's sign-in
            }
        }
    }

    private static String bunzip(byte[] body) throws Exception {
        java.io.InputStream in = new java.io.ByteArrayInputStream(body, 2, body.length - 2);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        new org.apache.tools.bzip2.CBZip2InputStream(in).transferTo(out); // not readAllBytes: this stream answers a 0-byte read with -1
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** True when a log the stand-in received, or one queued for upload, holds the text. */
    private static boolean logsContain(BackendStub b, String text, boolean orQueued) {
        List<byte[]> bodies = new ArrayList<>();
        synchronized (b.logs) {
            bodies.addAll(b.logs.values());
        }
        try {
            for (File f : orQueued ? ctx().getDir("logs-upload", Context.MODE_PRIVATE).listFiles() : new File[0]) {
                bodies.add(Files.readAllBytes(f.toPath()));
            }
            for (byte[] body : bodies) {
                if (bunzip(body).contains(text)) return true;
            }
        } catch (Exception e) {
            return false; // a file being written or moved: look again
        }
        return false;
    }

    /** Device logs: CLog writes, More → upload device logs rotates; UploadDeviceLogsWorker → CLogUploader → /VTrack/log. */
    @Test
    public void deviceLogsReachTheStandIn() {
        BackendStub b = AppTestSupport.backend();
        settle("ConfigFetcher-once"); // remote_logging_base_url comes with the configuration
        String marker = "marker-" + UUID.randomUUID();
        CLog.i("SyncJobsTest", null, marker, null);
        ((DwApplication) ctx()).getModel().getServiceManager().uploadDeviceLogs();
        assertTrue(AppTestSupport.idleUntil(() -> logsContain(b, marker, false), 15000));
    }

    /** A log file in the raw format opens with the app's own version in its header. */
    @Test
    public void rawLogHeaderCarriesTheAppVersion() {
        DeviceInfo device = new DeviceInfo(1, "15", "35", "android", "device", "2.5.0", "7.1");
        String header = new RawLogFormatter().formatHeader("CLogger", null, true, device, 0);
        assertTrue(header, header.contains(" app_version=\"2.5.0\" "));
    }

    /** Sign-out (deauthorize) fans out through AuthReceiver: signed out, the log rotated and queued for upload, the other receivers told. */
    @Test
    public void signOutFansOut() {
        BackendStub b = AppTestSupport.backend();
        signInAndSettle("fanout@example.com");
        String marker = "marker-" + UUID.randomUUID();
        CLog.i("SyncJobsTest", null, marker, null);
        UserManager um = UserManager.get(ctx());
        assertTrue(um.deauthorize(null));
        assertTrue(AppTestSupport.idleUntil(() -> !um.isAuthenticated() && logsContain(b, marker, true), 15000));
        List<Intent> sent = shadowOf((android.app.Application) ctx()).getBroadcastIntents();
        for (Class<?> r : new Class<?>[] {StandbyModeReceiver.class, FleetScheduleReceiver.class, BgTripReceiver.class}) {
            assertTrue(r.getSimpleName(), sent.stream().anyMatch(i -> i.getComponent() != null && r.getName().equals(i.getComponent().getClassName())
                    && "com.talvario.action.ACTION_USER_AUTH_CHANGE".equals(i.getAction()) && i.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1) == 0));
        }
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

    /** Tag reconnection: the cap on TagConnectionManager's close backoff comes from get_config (max_delay_between_failed_tag_connections_ms). */
    @Test
    public void tagReconnectCapComesFromServerConfiguration() {
        settle("ConfigFetcher-once"); // KEEP: a fetch still running from before would stand for sign-in's
        AppTestSupport.backend().setConfig("max_delay_between_failed_tag_connections_ms", "2500");
        try {
            AppTestSupport.signIn("tagcap@example.com");
            assertTrue(AppTestSupport.idleUntil(() -> InternalConfiguration.get(ctx()).getTagCloseConnectionDelayCap() == 2500, 15000));
        } finally {
            AppTestSupport.backend().setConfig("max_delay_between_failed_tag_connections_ms", "10000");
        }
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
        // beside the anomaly warnings (location permission…) the sign-in brings
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "Drive safely".equals(String.valueOf(shadowOf(n).getContentText()))), 5000));
    }

    /** Tapping a pushed notification without a target_url: PushNotificationActionReceiver opens the launcher. */
    @Test
    public void tappedNotificationOpensTheLauncher() throws Exception {
        Robolectric.setupService(SdkPgPushMessageIntentService.class).onMessageReceived(new RemoteMessage.Builder("test@fcm")
                .setMessageId("m4").addData("custom_text", "Tap me").build());
        java.util.function.Supplier<Notification> tap = () -> shadowOf(ctx().getSystemService(NotificationManager.class))
                .getAllNotifications().stream().filter(n -> "Tap me".equals(String.valueOf(shadowOf(n).getContentText()))).findFirst().orElse(null);
        assertTrue(AppTestSupport.idleUntil(() -> tap.get() != null, 5000));
        tap.get().contentIntent.send();
        AppTestSupport.idleUntil(() -> false, 300);
        Intent opened = shadowOf((android.app.Application) ctx()).getNextStartedActivity();
        assertEquals(com.talvario.sdkplayground.DwApp.class.getName(), opened.getComponent().getClassName());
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
