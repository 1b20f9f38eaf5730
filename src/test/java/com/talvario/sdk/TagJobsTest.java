package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.LinkTagSuccessFragment;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.secrets.KeystoreHelper;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import backendstub.BackendStub;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import tagstub.TagStandIn;

/** The tag jobs, with the tag played by TagStandIn behind Robolectric's Bluetooth fakes. */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    private static final String MAC = "C4:7C:8D:6A:00:01";

    @Test
    public void linkTagToVehicle() {
        DwApp activity = start("tag-owner@example.com");
        Vehicle vehicle = addVehicle("TAG-1");

        TagStandIn tag = new TagStandIn(MAC);
        BluetoothDevice device = offer(tag);
        Bundle args = new Bundle();
        args.putParcelable("vehicle", vehicle);
        activity.showFragment("LinkTagScanFragment", args);
        AlertDialog confirm = advertiseUntilDialog(tag, device);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        boolean done = waitFor(() -> top(activity) instanceof LinkTagSuccessFragment, 20000);
        assertTrue(done);
        // The tag blinked for the user, was activated by the server's instruction and took the
        // session key authorize_tag handed out; the vehicle now names the tag.
        assertTrue(tag.events.contains("blink") && tag.isActivated() && tag.isAuthorized());
        assertEquals(MAC.toLowerCase(), AppTestSupport.backend().user("tag-owner@example.com").vehicles.get(0)
                .get("tag_mac_address").getAsString());
    }

    @Test
    public void tagLinkedToAnotherUserIsRefused() {
        String mac = "C4:7C:8D:6A:00:02";
        BackendStub b = AppTestSupport.backend();
        BackendStub.User other = b.user("tag-neighbour@example.com");
        if (other == null) {
            other = b.addUser("tag-neighbour@example.com", null, "Neighbour");
            JsonObject v = new JsonObject();
            v.addProperty("short_vehicle_id", 9901);
            v.addProperty("tag_mac_address", mac.toLowerCase());
            other.vehicles.add(v);
        }
        DwApp activity = start("tag-second@example.com");
        Vehicle vehicle = addVehicle("TAG-2");
        TagStandIn tag = new TagStandIn(mac);
        BluetoothDevice device = offer(tag);
        Bundle args = new Bundle();
        args.putParcelable("vehicle", vehicle);
        activity.showFragment("LinkTagScanFragment", args);
        AlertDialog refused = advertiseUntilDialog(tag, device);
        assertEquals(activity.getString(R.string.tag_linking_error_tag_already_linked), message(refused));
        assertTrue(tag.events.isEmpty() && !tag.isActivated());
    }

    /** The app from its launcher, signed in; location granted as the user would (Bluetooth comes with the install). */
    private static DwApp start(String email) {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppTestSupport.backend();
        DwApp activity = Robolectric.buildActivity(DwApp.class).setup().get();
        AppTestSupport.signIn(email);
        // the screen the app turns to once signed in must be up before the tag screen is opened
        waitFor(() -> !(top(activity) instanceof com.talvario.drivewell.app.WelcomeFragment), 5000);
        waitFor(() -> false, 1000);
        return activity;
    }

    private static Vehicle addVehicle(String registration) {
        DwApplication app = ApplicationProvider.getApplicationContext();
        VehicleTagsManager vtm = app.getModel().getVehicleTagsManager();
        vtm.upsertVehicle(new Vehicle(0, null, registration, null, "Make", "Model", registration, 0f, null, false, 0, 0,
                null, null, null, null, false, null, null, null));
        final Vehicle[] found = new Vehicle[1];
        waitFor(() -> {
            for (Vehicle v : vtm.vehicleDb.getCachedVehicles()) {
                if (registration.equals(v.registration)) {
                    found[0] = v;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Puts the tag in radio range: the adapter is on, and a GATT connection to it reaches the stand-in. */
    public static BluetoothDevice offer(TagStandIn tag) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(tag.mac);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt sg = shadowOf(gatt);
            sg.setGattCallback(tag.attach(sg.getGattCallback()));
            for (android.bluetooth.BluetoothGattService s : new android.bluetooth.BluetoothGattService[]{tag.service, tag.otaService}) {
                sg.addDiscoverableService(s);
                for (android.bluetooth.BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    sg.allowCharacteristicNotification(c);
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> sg.notifyConnection(tag.mac));
        });
        return device;
    }

    /** The tag advertises (as a tag does, several times a second) until the app asks the user about it. */
    private static AlertDialog advertiseUntilDialog(TagStandIn tag, BluetoothDevice device) {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(); // e.g. the dashboard's first-session welcome
        waitFor(() -> {
            for (BluetoothAdapter.LeScanCallback cb : adapter.getLeScanCallbacks()) {
                cb.onLeScan(device, -50, tag.advertisement());
            }
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing();
        }, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    static Fragment top(DwApp activity) {
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Runs the main looper (its clock following real time) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // the app's scan thread stops are not meant for the test thread; keep waiting
            }
        }
        return condition.getAsBoolean();
    }

    /** A tags database from version 2 or 4 is upgraded with the columns of the later versions: blacklist times and session keys are kept. */
    @Test
    public void upgradedTagDatabaseKeepsBlacklistAndSessionKeys() {
        Context ctx = ApplicationProvider.getApplicationContext();
        String key = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        for (int version : new int[] {2, 4}) {
            File file = ctx.getDatabasePath("tags.talvario.db");
            ctx.deleteDatabase("tags.talvario.db");
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE tags(mac TEXT not null primary key, is_connected INTEGER default 0, hardware_version_major INTEGER default 0, "
                    + "hardware_version_minor INTEGER default 0, firmware_version_major INTEGER default 0, firmware_version_minor INTEGER default 0, "
                    + "battery INTEGER default -1, last_connection_ts INTEGER not null, trip_count INTEGER default 0, phone_connection_count INTEGER default 0, "
                    + "firmware_version_beta INTEGER default 0, firmware_version_app_id INTEGER default 15677, lat REAL default 0, lon REAL default 0, "
                    + "epoch INTEGER default 0, tag_connection_count INTEGER default 0, is_pending_register INTEGER default 0, register_request TEXT, "
                    + "register_response TEXT, primary_session_key TEXT default null, secondary_session_key TEXT default null, "
                    + "primary_session_key_hash TEXT default null, secondary_session_key_hash TEXT default null)");
            if (version == 4) {
                old.execSQL("CREATE TABLE tag_companies(mac TEXT not null primary key, company_id INTEGER not null default 0, update_ts INTEGER not null)");
            }
            old.setVersion(version);
            old.close();

            TagDb db = new TagDb(ctx, KeystoreHelper.getInstance(ctx));
            db.setTagConnectionBlacklistTime(MAC, 1234);
            assertEquals("from " + version, 1234, db.getTagConnectionBlacklistTime(MAC));
            db.saveTagSessionKeys(MAC, new TagSessionKey(key, "h0"), new TagSessionKey(key, "h1"));
            assertEquals("from " + version, 2, db.getTagSessionKeys(MAC).size());
            db.close();
        }
    }
}
