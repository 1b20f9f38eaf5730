package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;

import backendstub.BackendStub;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwService;
import com.talvario.sdkplayground.SdkPgPushMessageIntentService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Background jobs: anomaly warnings, charging watchdog, marketing-content refresh, live tracking. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static Context ctx() {
        return ApplicationProvider.getApplicationContext();
    }

    private static int chargingRuns() {
        int n = 0;
        for (WorkInfo i : SyncJobsTest.infos("BatteryChargingWorker")) n += SyncJobsTest.periodsRun(i);
        return n;
    }

    private static boolean shown(int id) {
        NotificationManager nm = ctx().getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == id) return true;
        }
        return false;
    }

    /** Anomalies: AnomalyChecker finds the location permission missing → ServiceNotifier → ServiceNotificationReceiver shows the warning; granted, it goes. */
    @Test
    public void anomalyWarningFollowsLocationPermission() {
        AppTestSupport.backend();
        AppTestSupport.signIn("anomaly@example.com");
        int gpsPermissionId = 19038;
        assertTrue(AppTestSupport.idleUntil(() -> shown(gpsPermissionId), 15000));
        shadowOf((Application) ctx()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocalBroadcastManager.getInstance(ctx()).sendBroadcast(new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED"));
        assertTrue(AppTestSupport.idleUntil(() -> !shown(gpsPermissionId), 15000));
    }

    /** Signed out, AnomalyChecker hides every warning: the missing-permission one goes too. */
    @Test
    public void anomalyWarningGoesAtSignOut() {
        AppTestSupport.backend();
        AppTestSupport.signIn("anomaly-out@example.com");
        int gpsPermissionId = 19038;
        assertTrue(AppTestSupport.idleUntil(() -> shown(gpsPermissionId), 15000));
        UserManager.get(ctx()).onNotAuthorizedResponse();
        LocalBroadcastManager.getInstance(ctx()).sendBroadcast(new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED"));
        assertTrue(AppTestSupport.idleUntil(() -> !shown(gpsPermissionId), 15000));
    }

    /** Charging watchdog: the charging-only BatteryChargingWorker (scheduled at install) runs once charging starts and wakes the recording service. */
    @Test
    public void chargingWatchdogWakesTheService() {
        AppTestSupport.backend();
        SyncJobsTest.signInAndSettle("charging@example.com");
        ShadowApplication app = shadowOf((Application) ctx());
        app.clearStartedServices();
        assertEquals(0, chargingRuns());
        charge();
        assertTrue(AppTestSupport.idleUntil(() -> chargingRuns() > 0, 15000));
        Intent started = app.getNextStartedService();
        assertEquals(DwService.class.getName(), started.getComponent().getClassName());
    }

    private static void charge() {
        ctx().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED,
                BatteryManager.BATTERY_PLUGGED_AC).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ctx().sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
    }

    /** Connected Bluetooth devices: the charging worker's snapshot (BluetoothDistractionMonitor) keeps a device's name only as its hash (hash_bluetooth_device_name). */
    @Test
    public void connectedDeviceNameIsStoredHashed() {
        AppTestSupport.backend();
        SyncJobsTest.signInAndSettle("btname@example.com");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice kit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(kit).setName("Car Kit");
        shadowOf(ctx().getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, kit);
        charge();
        assertTrue(AppTestSupport.idleUntil(() -> BluetoothDistractionMonitor.instance != null
                && !BluetoothDistractionMonitor.instance.connectedDevices.isEmpty(), 15000));
        assertEquals(StringUtils.hash("Car Kit"), BluetoothDistractionMonitor.instance.connectedDevices.get(0).name);
    }

    /** Marketing refresh: signing in on the launcher's screen runs ServerContentRefreshService.refreshNow → PeriodicRefreshWorker → get_marketing_materials. */
    @Test
    public void marketingMaterialsRefreshAfterSignIn() {
        AppTestSupport.backend().setDocument("/mobile/v3/get_marketing_materials", JsonParser.parseString(
                "{\"sequence\":3,\"materials\":{\"TERMS_LINK\":{\"url\":\"http://127.0.0.1/terms\"}}}"));
        Robolectric.buildActivity(com.talvario.sdkplayground.DwApp.class).setup();
        AppTestSupport.signIn("marketing@example.com");
        MarketingMaterialsManager mm = MarketingMaterialsManager.get(ctx());
        assertTrue(AppTestSupport.idleUntil(() -> mm.mMaterials.sequence == 3, 20000));
        assertEquals("http://127.0.0.1/terms", mm.resolve("TERMS_LINK").url);
    }

    /** Live tracking: a REQUEST_LOCATION push → RemoteActionDispatcher → LiveTracker posts the phone's last location (live_tracking). */
    @Test
    public void liveTrackingAnswersALocationRequest() {
        BackendStub b = AppTestSupport.backend();
        requestLocation("live@example.com", "driver");
        assertTrue(AppTestSupport.idleUntil(() -> !b.liveTracking.isEmpty(), 15000));
        assertTrue(b.liveTracking.get(0).toString(), b.liveTracking.get(0).toString().contains("52.52"));
    }

    /** Tag locations: live tracking posts the location for the user's tag; get_tag_locations answers it for the tag's vehicle. */
    @Test
    public void tagLocationIsTheLastLiveTrackingOfTheTag() {
        BackendStub b = AppTestSupport.backend();
        b.addUser("tagloc@example.com", null, "Tia").vehicles.add(JsonParser.parseString(
                "{\"short_vehicle_id\":7702,\"tag_mac_address\":\"c4:7c:8d:6a:00:61\"}").getAsJsonObject());
        requestLocation("tagloc@example.com", "C4:7C:8D:6A:00:61");
        assertTrue(AppTestSupport.idleUntil(() -> b.liveTracking.toString().contains("c4:7c:8d:6a:00:61"), 15000));
        AtomicReference<VehicleLocations> reply = new AtomicReference<>();
        ((DwApplication) ctx()).getModel().getVehicleTagsManager().pullVehicleLocations(Delay.NONE, new QueuedNetworkCallback<VehicleLocations>() {
            @Override
            public void post(VehicleLocations locations) {
                reply.set(locations);
            }
        });
        assertTrue(AppTestSupport.idleUntil(() -> reply.get() != null, 10000));
        assertEquals(7702, reply.get().locations.get(0).shortVehicleId);
        assertEquals(52.52, reply.get().locations.get(0).lat, 0.001);
    }

    /** The phone is at 52.52, 13.40; the user signs in and the server's push asks for the location of the phone ("driver") or a tag. */
    private static void requestLocation(String email, String of) {
        shadowOf((Application) ctx()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(ctx().getSystemService(LocationManager.class)).simulateLocation(fix);
        AppTestSupport.signIn(email);
        PushMessageIntentService svc = Robolectric.setupService(SdkPgPushMessageIntentService.class);
        svc.onMessageReceived(new RemoteMessage.Builder("test@fcm").setMessageId("m3")
                .addData("cmt_command", "{\"name\":\"REQUEST_LOCATION\"}").addData("request_location", of).build());
    }
}
