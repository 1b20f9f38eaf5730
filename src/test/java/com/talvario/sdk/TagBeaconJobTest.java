package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;


import com.google.gson.JsonObject;
import com.talvario.sdkplayground.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import backendstub.BackendStub;

import java.time.Duration;

import tagstub.TagStandIn;

/** A stolen-vehicle beacon the phone's SVR scan sees is reported to the server (svr_alert). */
@RunWith(RobolectricTestRunner.class)
public class TagBeaconJobTest {

    @Test
    public void parkedBeaconIsReportedOncePerSuppressPeriod() {
        BackendStub b = AppTestSupport.backend();
        b.setConfig("cmt_svr_enabled", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TripRecordingJobsTest.signedInWithPermissions("svr-watch@example.com");
        TagStandIn tag = new TagStandIn("C4:7C:8D:6A:00:31");
        TagConnectionJobsTest.advertise(tag.svrAdvertisement(0xC2),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tag.mac), "com.talvario.btscan.action.ACTION_SVR_CALLBACK");
        // no location comes within the wait (no fused location provider here): the timeout alarm reports it without one
        ShadowAlarmManager.setAutoSchedule(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue("no svr_alert", TagJobsTest.waitFor(() -> !b.svrAlerts.isEmpty(), 20000));
        JsonObject alert = b.svrAlerts.get(0);
        assertEquals(tag.mac.toLowerCase(), alert.get("tag_mac_address").getAsString());
        assertEquals("PARKED", alert.get("beacon_type").getAsString());
        // seen again within the suppress period (15 minutes): not reported again
        TagConnectionJobsTest.advertise(tag.svrAdvertisement(0xC2),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tag.mac), "com.talvario.btscan.action.ACTION_SVR_CALLBACK");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        TagJobsTest.waitFor(() -> false, 3000);
        assertEquals(1, b.svrAlerts.size());
    }
}
