package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;
import com.talvario.sdkplayground.DwService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/** Trip detection, recording and upload, each from the component Android starts. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the SDK's singletons outlive a test: detection needs the first app's location manager
public class TripRecordingJobsTest {
    private static final String TRIP_START = "com.talvario.action.ACTION_TRIP_START_DETECTED";
    private static final String BELIEF = "com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF";

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** A signed-in user who gave location and motion permission, with the app opened (as after onboarding). */
    static DwApp signedInWithPermissions(String email) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        AppTestSupport.backend();
        DwApp app = Robolectric.buildActivity(DwApp.class).setup().get();
        AppTestSupport.signIn(email);
        return app;
    }

    /** A GPS fix at the given speed (m/s), delivered by the location shadow. */
    static void fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(5f);
        l.setTime(Clock.now());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        AppTestSupport.idleUntil(() -> false, 100);
    }

    /** Moves the clock on, letting the main and background threads catch up. */
    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppTestSupport.idleUntil(() -> false, 100);
    }

    private static Intent drivingStart;

    /** The first service start with the driving belief (sign-in may first start the service idle). */
    private static Intent drivingStart() {
        for (Intent i; drivingStart == null && (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getIntExtra(BELIEF, -1) == DetectorBelief.DR.getValue()) drivingStart = i;
        }
        return drivingStart;
    }

    @Test
    public void a_drivingSpeedStartsTheRecordingService() {
        signedInWithPermissions("detect@example.com");
        fix(40.0, -75.0, 0f);
        assertNull("started while still", drivingStart());
        fix(40.001, -75.0, 15f);
        AppTestSupport.idleUntil(() -> drivingStart() != null, 10000);
        Intent start = drivingStart();
        assertNotNull("no service start after a driving-speed fix", start);
        assertEquals(DwService.class.getName(), start.getComponent().getClassName());
        assertEquals(TRIP_START, start.getAction());
        assertEquals(DetectorBelief.DR.getValue(), start.getIntExtra(BELIEF, -1));
    }

    @Test
    public void c_serviceRecordsTheTripAndEndsItWhenThePhoneStops() {
        signedInWithPermissions("record@example.com");
        Intent start = new Intent(TRIP_START).putExtra(BELIEF, DetectorBelief.DR.getValue());
        ServiceController<DwService> sc = Robolectric.buildService(DwService.class, start).create().startCommand(0, 1);
        assertTrue("trip not started", AppTestSupport.idleUntil(CmtService::isInDrive, 10000));
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertNotNull("no foreground notification", n);

        double lat = 40.0;
        for (int i = 0; i < 5; i++) {
            fix(lat, -75.0, 15f);
            lat += 0.002;
            advance(15);
        }
        for (int i = 0; i < 14 && CmtService.isInDrive(); i++) {
            fix(lat, -75.0, 0f);
            advance(30);
        }
        assertTrue("trip not ended after the phone stopped", AppTestSupport.idleUntil(() -> !CmtService.isInDrive(), 10000));

        Cursor c = DriveDb.get(app()).getDb().query("pending_drives",
                new String[]{"drive_id", "trip_distance", "end_ts"}, null, null, null, null, null);
        assertTrue(c.moveToLast());
        String driveId = c.getString(0);
        assertTrue("distance " + c.getDouble(1), c.getDouble(1) > 0.5);
        assertTrue(c.getLong(2) > 0);
        c.close();
        File track = new File(app().getDir("pending", Context.MODE_PRIVATE), driveId + ".gz");
        assertTrue("no track file", AppTestSupport.idleUntil(track::exists, 5000));
    }
}
