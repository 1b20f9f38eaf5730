package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A JVM of its own: BtAutoManager is a singleton that listens on the first app it was made with. */
@RunWith(RobolectricTestRunner.class)
public class CarBluetoothJobTest {
    /** The paired car audio connecting (the system's ACL broadcast) starts the recording service for a trip. */
    @Test
    public void carConnectionStartsATrip() {
        Application app = ApplicationProvider.getApplicationContext();
        TripRecordingJobsTest.signedInWithPermissions("car@example.com");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        Robolectric.buildService(DwService.class).create();
        while (shadowOf(app).getNextStartedService() != null) { } // the starts sign-in made

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        Intent[] start = new Intent[1];
        assertTrue("no service start after the car connected", AppTestSupport.idleUntil(
                () -> (start[0] = shadowOf(app).getNextStartedService()) != null, 10000));
        assertEquals("com.talvario.action.ACTION_TRIP_START_DETECTED", start[0].getAction());
        assertEquals(DetectorBelief.DR.getValue(), start[0].getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", -1));
    }
}
