package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import backendstub.BackendStub;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;

import tagstub.TagStandIn;

/** A linked tag met on the road: scanned, connected, authorized, read and registered with the server. */
@RunWith(RobolectricTestRunner.class)
public class TagConnectionJobsTest {
    private static final String MAC = "C4:7C:8D:6A:00:11";

    @Test
    public void linkedTagConnectsAndRecordsATrip() {
        TagStandIn tag = linkedTag("tag-driver@example.com", MAC);
        scanned(tag, TagJobsTest.offer(tag));
        // connected: authorized with the key authorize_tag handed out, status read, registered with the server
        BackendStub b = AppTestSupport.backend();
        assertTrue("no register_tag_connection", TagJobsTest.waitFor(() -> !b.tagConnections.isEmpty(), 30000));
        JsonObject reg = b.tagConnections.get(0);
        String mac = MAC.toLowerCase();
        assertEquals(mac, reg.get("tag_mac_address").getAsString());
        assertEquals(5, reg.get("trip_count").getAsInt());
        assertTrue(tag.isAuthorized());
        TagSummary stored = TagDb.get(ApplicationProvider.getApplicationContext()).getTagSummary(mac);
        assertTrue(stored.isConnected);
        assertEquals(5, stored.tripCount);
        // the tag trip starts the recording service, which records a drive with the tag
        Application app = ApplicationProvider.getApplicationContext();
        Intent start = null;
        for (Intent i; start == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.talvario.action.START_STOP_CHANGE".equals(i.getAction())) {
                start = i;
            }
        }
        assertNotNull("no trip start from the tag", start);
        Robolectric.buildService(DwService.class, start).create().startCommand(0, 1);
        assertTrue("no drive", AppTestSupport.idleUntil(CmtService::isInDrive, 10000));
        assertEquals(mac, DriveDb.get(app).getRecordingDriveSummary().tagMacAddress);
    }

    /** A signed-in tag user whose vehicle is linked to the tag; the tag holds a key this phone has never seen. */
    public static TagStandIn linkedTag(String email, String tagMac) {
        BackendStub b = AppTestSupport.backend();
        BackendStub.User u = b.addUser(email, null, "Tagger");
        u.profile.addProperty("tag_user", true);
        JsonObject v = new JsonObject();
        v.addProperty("short_vehicle_id", 7701);
        v.addProperty("registration", "TAG-11");
        v.addProperty("tag_mac_address", tagMac.toLowerCase());
        u.vehicles.add(v);
        TagStandIn tag = new TagStandIn(tagMac);
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        tag.keyed(key);
        tag.tripCount = 5;
        tag.tripLog = new byte[2500];
        new SecureRandom().nextBytes(tag.tripLog);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TripRecordingJobsTest.signedInWithPermissions(email);
        return tag;
    }

    /** The tag's advertisement reaches the app as Android delivers it: through the tag scan's PendingIntent. */
    public static void scanned(TagStandIn tag, BluetoothDevice device) {
        advertise(tag.advertisement(), device, "com.talvario.btscan.action.ACTION_TAG_CALLBACK");
    }

    /** Delivers the advertisement to the scan registered with the action, if one of its filters matches it. */
    public static void advertise(byte[] advertisement, BluetoothDevice device, String action) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -55,
                SystemClock.elapsedRealtimeNanos());
        PendingIntent pi = null;
        // the scanner restarts take seconds of the app's clock: let it run a second per step
        for (int step = 0; pi == null && step < 60; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AppTestSupport.idleUntil(() -> false, 100);
            for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(scanner).getActiveScans()) {
                if (p.pendingIntent() != null && action.equals(shadowOf(p.pendingIntent()).getSavedIntent().getAction())
                        && p.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                    pi = p.pendingIntent();
                }
            }
        }
        assertNotNull("no matching scan for " + action, pi);
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(result);
        Intent found = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results)
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        try {
            pi.send(ApplicationProvider.getApplicationContext(), 0, found);
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }
}
