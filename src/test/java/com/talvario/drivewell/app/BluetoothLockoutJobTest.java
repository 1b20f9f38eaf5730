package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;

/**
 * The Bluetooth lockout of a tag user. A class of its own: the tag user's drive detector is kept
 * in SDK singletons that outlive a test, so it would lock out the users of later tests.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLockoutJobTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * A tag user needs Bluetooth: while it is off the tag-linking screen warns, and on the next
     * resume, or once its permission is withdrawn, the Bluetooth lockout shows (its button asks to
     * turn Bluetooth on); with it on the user goes back to the tabs.
     */
    @Test
    public void bluetoothLockoutForTagUser() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        ShadowBluetoothAdapter bt = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        bt.setEnabled(false);
        ActivityController<DwApp> c = PermissionJobsTest.signedIn("perm-tag@example.com", true, new ArrayList<>());
        // the tag-linking screen, as a vehicle's detail screen opens it, warns while Bluetooth is off
        Bundle args = new Bundle();
        args.putParcelable("vehicle", new Vehicle(7, null, "BT-1", null, "Make", "Model", "BT-1", 0f, null, false, 0, 0,
                null, null, null, null, false, null, null, null));
        c.get().showFragment("LinkTagScanFragment", args);
        AppTestSupport.idleUntil(() -> c.get().findViewById(R.id.enableTagBluetoothWarning) != null, 3000);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.enableTagBluetoothWarning).getVisibility());
        c.get().onBackPressed();
        assertEquals("TabFragment", PermissionJobsTest.top(c.get()));

        PermissionJobsTest.reopen(c);
        assertEquals("PermissionsLockout", PermissionJobsTest.top(c.get()));
        PermissionLockoutFragment lockout = (PermissionLockoutFragment) c.get().mCurrentFragment;
        assertEquals(PermissionLockoutFragment.LOCKOUT_BLUETOOTH, lockout.lockoutType);
        assertEquals(app.getString(R.string.bluetooth_lockout_title, app.getString(R.string.app_name)),
                lockout.mTitleView.getText().toString());
        c.get().findViewById(R.id.fix_button).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(c.get()).getNextStartedActivity().getAction());

        bt.setEnabled(true);
        PermissionJobsTest.reopen(c);
        assertEquals("TabFragment", PermissionJobsTest.top(c.get()));

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        PermissionJobsTest.reopen(c);
        assertEquals("PermissionsLockout", PermissionJobsTest.top(c.get()));
        assertEquals(PermissionLockoutFragment.LOCKOUT_BLUETOOTH, ((PermissionLockoutFragment) c.get().mCurrentFragment).lockoutType);
    }
}
