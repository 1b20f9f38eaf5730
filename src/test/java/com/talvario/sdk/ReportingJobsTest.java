package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import backendstub.BackendStub;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;
import com.talvario.sdkplayground.DwService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Background jobs (issue 16): foreground/background reporting, impact alerts. */
@RunWith(RobolectricTestRunner.class)
public class ReportingJobsTest {

    private static Context ctx() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Foreground/background: the launcher's start and stop reach the app's AppAnalyticsManager (a UI session opens and closes). */
    @Test
    public void foregroundAndBackgroundOpenAndCloseTheUiSession() {
        AppTestSupport.backend();
        AppAnalyticsManager analytics = ((DwApplication) ctx()).getAnalyticsManager();
        assertNull(analytics.uiSessionId);
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        assertNotNull(analytics.uiSessionId);
        c.pause().stop();
        assertNull(analytics.uiSessionId);
    }

    /** Impact alert: during a recorded trip the filter engine reports a phone impact to the service's listener → ImpactManager2 → impact_alert. */
    @Test
    public void phoneImpactDuringATripSendsTheAlert() {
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
