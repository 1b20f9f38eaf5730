package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import backendstub.BackendStub;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;
import com.talvario.sdkplayground.DwService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.junit.runners.MethodSorters;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** Background jobs: analytics, foreground/background reporting, impact alerts. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // Firebase's measurement outlives a test: it must start in the first, with its permissions
public class ReportingJobsTest {

    private static Context ctx() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Analytics: the launcher's first screen (WelcomeFragment → AppAnalyticsLogger → FirebaseLogger) reaches Firebase Analytics as a screen view. */
    @Test
    public void a_launcherScreenReachesFirebaseAnalytics() {
        AppTestSupport.backend();
        List<String> screens = screenViews();
        Robolectric.buildActivity(DwApp.class).setup();
        assertTrue(AppTestSupport.idleUntil(() -> screens.contains("cmt_welcome"), 10000));
    }

    /** The screen names Firebase Analytics records from now on. */
    private static List<String> screenViews() {
        List<String> screens = new CopyOnWriteArrayList<>();
        AppMeasurementSdk.getInstance(ctx()).registerOnMeasurementEventListener((origin, name, params, ts) -> {
            if ("app".equals(origin) && "_vs".equals(name)) screens.add(params.getString("_sn")); // screen_view, as the library records it
        });
        return screens;
    }

    /** Analytics: a page change on the tab screen (TabFragment → AppAnalyticsLogger.logAnalytics(position, …)) reaches Firebase as that page's screen. */
    @Test
    public void d_tabPageChangeReachesFirebaseAnalytics() {
        AppTestSupport.backend();
        List<String> screens = screenViews();
        AppTestSupport.signIn("pages@example.com");
        DwApp app = Robolectric.buildActivity(DwApp.class).setup().get();
        Supplier<TabFragment> tabs = () -> (TabFragment) app.getSupportFragmentManager().findFragmentByTag("TabFragment");
        assertTrue(AppTestSupport.idleUntil(() -> tabs.get() != null && tabs.get().isResumed(), 10000));
        tabs.get().selectTab(1);
        assertTrue(AppTestSupport.idleUntil(() -> screens.contains("cmt_triplist"), 10000));
    }

    /**
     * Foreground/background: the launcher's start and stop reach the app's AppAnalyticsManager (a UI session opens and
     * closes) and, through ProcessLifecycleOwner, come as the SDK's ACTION_APP_LIFECYCLE_FOREGROUND/BACKGROUND broadcasts.
     */
    @Test
    public void b_foregroundAndBackgroundOpenAndCloseTheUiSession() {
        AppTestSupport.backend();
        AppAnalyticsManager analytics = ((DwApplication) ctx()).getAnalyticsManager();
        List<String> broadcasts = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");
        LocalBroadcastManager.getInstance(ctx()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        assertNull(analytics.uiSessionId);
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        assertNotNull(analytics.uiSessionId);
        assertTrue(AppTestSupport.idleUntil(() -> broadcasts.contains("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND"), 5000));
        c.pause().stop();
        assertNull(analytics.uiSessionId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // ProcessLifecycleOwner reports a stop 700 ms late
        assertEquals(Arrays.asList("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND",
                "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND"), broadcasts);
    }

    /** Impact alert: during a recorded trip the filter engine reports a phone impact to the service's listener → ImpactManager2 → impact_alert. */
    @Test
    public void c_phoneImpactDuringATripSendsTheAlert() {
        BackendStub b = AppTestSupport.backend();
        b.setConfig("phone_impact_server_notification_enabled", "on"); // the server enables phone-only impact alerts
        try {
            TripRecordingJobsTest.signedInWithPermissions("impact@example.com");
            InternalConfiguration cfg = InternalConfiguration.get(ctx());
            assertTrue(AppTestSupport.idleUntil(cfg::isPhoneOnlyImpactEnabled, 15000));
            Intent start = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED")
                    .putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", DetectorBelief.DR.getValue());
            DwService svc = Robolectric.buildService(DwService.class, start).create().startCommand(0, 1).get();
            assertTrue(AppTestSupport.idleUntil(CmtService::isInDrive, 10000));
            String driveId = DriveDb.get(ctx()).getRecordingDriveSummary().driveId;
            svc.lifecycle.serviceHandler.engineListener.onPhoneImpactEvent(
                    "{\"id\":7,\"count\":1,\"phone_ts\":" + Clock.now() / 1000 + ",\"seconds_ago\":2,\"duration_ms\":120,\"planar_magnitude\":6.5}");
            assertTrue(AppTestSupport.idleUntil(() -> !b.impactAlerts.isEmpty(), 15000));
            com.google.gson.JsonObject alert = b.impactAlerts.get(0);
            assertEquals(alert.toString(), driveId, alert.get("drive_id").getAsString());
            assertEquals(7, alert.get("impact_id").getAsLong());
            assertEquals(6.5, alert.get("planar_magnitude").getAsDouble(), 0);
        } finally {
            b.setConfig("phone_impact_server_notification_enabled", "off");
        }
    }
}
