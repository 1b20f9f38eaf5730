package com.talvario.sdk;

import static com.talvario.sdk.TripRecordingJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;
import com.talvario.sdkplayground.DwService;

import backendstub.BackendStub;

import com.google.gson.JsonParser;
import com.talvario.sdk.types.Delay;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Trips closed or started outside detection: interrupted trips, manual recording, boot/upgrade and standby. */
@RunWith(RobolectricTestRunner.class)
public class TripLifecycleJobsTest {

    /** Each test is a new process here, but CmtService's static trip state outlives it: a new process has no trip. */
    @After
    public void tearDown() {
        CmtService.clearStartMethod();
    }

    /** The open drive a process leaves when it dies mid-trip, last updated the given minutes ago. */
    private static String interruptedDrive(double minutesAgo) {
        String id = UUID.randomUUID().toString().toUpperCase();
        long now = Clock.now();
        ContentValues v = new ContentValues();
        v.put("drive_id", id);
        v.put("start_ts", now - 30 * 60000L);
        v.put("last_update_ts", now - (long) (minutesAgo * 60000));
        v.put("tz", TimeZone.getDefault().getID());
        v.put("is_hidden", 0);
        DriveDb.get(app()).getDb().insert("pending_drives", null, v);
        return id;
    }

    private static long endTs(String driveId) {
        try (Cursor c = DriveDb.get(app()).getDb().query("pending_drives", new String[]{"end_ts"}, "drive_id = ?",
                new String[]{driveId}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Waits for the condition while the looper clock keeps pace with the wall clock (WorkManager's delays use both). */
    static boolean inRealTime(BooleanSupplier condition, long ms) {
        long[] last = {System.currentTimeMillis()};
        return AppTestSupport.idleUntil(() -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        }, ms);
    }

    /** A trip the process left open within the restart window waits for the window, then EndInterruptedTripWorker ends and uploads it. */
    @Test
    public void interruptedTripIsEndedAfterTheRestartWindow() {
        // 3 s of the 10 min window left: the worker waits those and its 15 s margin (WorkManager runs on real time)
        String id = interruptedDrive(9.95);
        TripRecordingJobsTest.signedInWithPermissions("interrupted@example.com"); // the process's first detection run
        assertEquals("drive closed before the window ended", 0, endTs(id));
        assertTrue("drive not ended", inRealTime(() -> endTs(id) > 0, 40000));
        SQLiteDatabase db = DriveDb.get(app()).getDb();
        try (Cursor c = db.query("datasets", new String[]{"dataset"}, "drive_id = ?", new String[]{id}, null, null, null)) {
            assertTrue("trip data not queued for upload", c.moveToFirst());
        }
    }

    /** Driving again within the window resumes the interrupted trip under its id (CurrentTripRecorder writes on to its file). */
    @Test
    public void interruptedTripResumesWhenDrivingGoesOn() {
        String id = interruptedDrive(5);
        TripRecordingJobsTest.signedInWithPermissions("resumed@example.com");
        Intent start = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED")
                .putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", DetectorBelief.DR.getValue());
        Robolectric.buildService(DwService.class, start).create().startCommand(0, 1);
        assertTrue("trip not started", AppTestSupport.idleUntil(CmtService::isInDrive, 10000));
        assertEquals(id, DriveDb.get(app()).getRecordingDriveSummary().driveId);
        TripRecordingJobsTest.fix(40.0, -75.0, 15f);
        File track = new File(app().getDir("pending", Context.MODE_PRIVATE), id);
        assertTrue("no locations written for the resumed trip", AppTestSupport.idleUntil(() -> track.length() > 0, 5000));
    }

    /** A trip left open longer than the window is closed at once as interrupted. */
    @Test
    public void staleInterruptedTripIsClosedAtOnce() {
        String id = interruptedDrive(60);
        TripRecordingJobsTest.signedInWithPermissions("stale@example.com");
        assertTrue("stale drive not closed", AppTestSupport.idleUntil(() -> endTs(id) > 0, 10000));
    }

    /** More's "Manual record" screen starts a recording in the service and stops it, under the app's own detector once the server enables manual recording. */
    @Test
    public void manualRecordingStartsAndStopsATrip() {
        AppTestSupport.backend().setConfig("enable_manual_record", "on");
        DwApp app = TripRecordingJobsTest.signedInWithPermissions("manual@example.com");
        assertTrue(AppTestSupport.idleUntil(AppConfiguration.getConfiguration(app())::isManualRecordEnabled, 15000));
        TabFragment tabs = (TabFragment) shown(app, "TabFragment");
        tabs.selectTab(2);
        shadowOf(app).clickMenuItem(R.id.menu_manual_record);
        View screen = shown(app, "ManualRecordFragment").getView();

        screen.findViewById(R.id.screen_manual_start).performClick();
        Intent[] start = new Intent[1];
        assertTrue("service not started", AppTestSupport.idleUntil(() -> (start[0] = shadowOf(app()).getNextStartedService()) != null
                && DwService.class.getName().equals(start[0].getComponent().getClassName()), 10000));
        Robolectric.buildService(DwService.class, start[0]).create().startCommand(0, 1);
        assertTrue("trip not started", AppTestSupport.idleUntil(() -> CmtService.isInDrive()
                && app.getString(R.string.manual_record_started).equals(ShadowToast.getTextOfLatestToast()), 10000));

        screen.findViewById(R.id.screen_manual_stop).performClick();
        assertTrue("trip not stopped", AppTestSupport.idleUntil(() -> !CmtService.isInDrive()
                && app.getString(R.string.manual_record_stopped).equals(ShadowToast.getTextOfLatestToast()), 10000));
        try (Cursor c = DriveDb.get(app()).getDb().query("pending_drives", new String[]{"is_manual_start", "end_ts"},
                null, null, null, null, "start_ts desc")) {
            assertTrue(c.moveToFirst());
            assertEquals(DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.MANUAL), c.getInt(0));
            assertTrue(c.getLong(1) > 0);
        }
    }

    /** Boot: AutoStartReceiver starts the service, BootReceiver arms the reminders (the battery one warns); upgrade restarts the service. */
    @Test
    public void bootAndUpgradeBringTheServiceAndRemindersBack() {
        TripRecordingJobsTest.signedInWithPermissions("boot@example.com");
        while (shadowOf(app()).getNextStartedService() != null) ;
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertServiceStarted(Intent.ACTION_BOOT_COMPLETED);

        NotificationManager nm = app().getSystemService(NotificationManager.class);
        alarms().fireAlarm(alarm("BATTERY_OPTIMIZATION"));
        assertTrue("no battery-optimisation warning", AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(5610) != null, 5000));
        assertTrue("no auto-reset reminder", alarm("AUTO_RESET") != null);

        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertServiceStarted(Intent.ACTION_MY_PACKAGE_REPLACED);
    }

    /** Standby from the SDK's service manager shows its notice with its hours; the alarm StandbyModeManager set ends it. */
    @Test
    public void standbyAlarmEndsStandby() {
        DwApp app = TripRecordingJobsTest.signedInWithPermissions("standby@example.com");
        app.getModel().getServiceManager().setStandbyDurationMinutes(180);
        StandbyModeManager standby = StandbyModeManager.get(app());
        assertTrue(standby.isInStandby());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertTrue("no standby notice", AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(19040) != null, 5000));
        assertTrue(String.valueOf(shadowOf(shadowOf(nm).getNotification(19040)).getContentText()).endsWith(" for 3 hours"));
        ShadowAlarmManager.ScheduledAlarm end = alarm("com.talvario.action.ACTION_STANDBY_MODE_ENDED");
        assertEquals(standby.getStandbyEndTime(), end.triggerAtTime);

        alarms().fireAlarm(end);
        assertTrue("standby not ended", AppTestSupport.idleUntil(() -> !standby.isInStandby() && shadowOf(nm).getNotification(19040) == null, 5000));
    }

    /** The fleet schedule, turned on while the service runs, is fetched and the service's notice says off duty. */
    @Test
    public void fleetScheduleChangeRedisplaysTheService() {
        SimpleDateFormat weekTime = new SimpleDateFormat("EEE HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        BackendStub.User u = AppTestSupport.backend().addUser("shift@example.com", null, "Shift");
        u.standbyTime.add(JsonParser.parseString("{\"start\":\"" + weekTime.format(new Date(now - 3600000))
                + "\",\"end\":\"" + weekTime.format(new Date(now + 3600000)) + "\"}"));
        DwApp app = TripRecordingJobsTest.signedInWithPermissions("shift@example.com");
        ServiceController<DwService> sc = Robolectric.buildService(DwService.class).create().startCommand(0, 1);
        Supplier<String> notice = () -> String.valueOf(shadowOf(shadowOf(sc.get()).getLastForegroundNotification()).getContentText());
        assertTrue("no service notice", AppTestSupport.idleUntil(() -> shadowOf(sc.get()).getLastForegroundNotification() != null, 5000));

        u.profile.addProperty("get_drive_recording_schedule", true);
        app.getModel().getAccountManager().pullProfile(Delay.NONE, null);
        assertTrue(notice.get(), AppTestSupport.idleUntil(() -> notice.get().startsWith("Service notification fleet off duty"), 10000));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    private static void assertServiceStarted(String action) {
        Intent[] s = new Intent[1];
        assertTrue("service not started on " + action, AppTestSupport.idleUntil(() -> (s[0] = shadowOf(app()).getNextStartedService()) != null
                && DwService.class.getName().equals(s[0].getComponent().getClassName()) && action.equals(s[0].getAction()), 5000));
    }

    static Fragment shown(DwApp app, String tag) {
        Supplier<Fragment> f = () -> app.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " not shown", AppTestSupport.idleUntil(() -> f.get() != null && f.get().isResumed() && f.get().getView() != null, 10000));
        return f.get();
    }
}
