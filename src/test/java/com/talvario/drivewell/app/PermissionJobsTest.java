package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import backendstub.BackendStub;

import com.talvario.drivewell.R;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdk.UserManager;
import com.talvario.sdkplayground.DwApp;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

/** Permission screens and device-setting prompts, from the launcher activity on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<ActivityController<DwApp>> opened = new ArrayList<>();

    @Before
    public void freshPrefs() {
        // AppPrefs keeps the first Application's file in a static; each test has a new one.
        AppPrefs._sdkPrefs = null;
        AppPrefs._retainedSharedPrefs = null;
        // the SDK's UserManager outlives the previous test's sign-in (one JVM); each test starts signed out
        UserManager users = UserManager.get(app);
        if (users.isAuthenticated()) {
            users.onNotAuthorizedResponse();
        }
    }

    /** Ends the activities as Android would, so they leave the process-wide event bus. */
    @After
    public void closeActivities() {
        for (ActivityController<DwApp> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** The protected-apps prompt shows on every start until its box is ticked. */
    @Test
    public void protectedAppsPromptShowsUntilTickedOff() {
        AppTestSupport.backend();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        ActivityController<DwApp> first = start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(app.getString(R.string.huawei_protected_apps), shadowOf(prompt).getTitle().toString());
        first.pause().stop().destroy();
        start();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("shown again while not ticked", again != prompt && again.isShowing());
        ((CheckBox) again.findViewById(R.id.checkbox)).setChecked(true);
        again.dismiss();
        start();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A returning user who refused location is locked out on resume (back does nothing, the fix
     * button opens the app's settings) until location is granted; then the tabs come back.
     */
    @Test
    public void locationLockoutUntilGranted() {
        shadowOf(app).denyPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityController<DwApp> c = signedIn("perm-loc@example.com", false, opened);
        reopen(c);
        assertEquals("PermissionsLockout", top(c.get()));
        PermissionLockoutFragment lockout = (PermissionLockoutFragment) c.get().mCurrentFragment;
        assertEquals(PermissionLockoutFragment.LOCKOUT_LOCATION, lockout.lockoutType);
        assertEquals(app.getString(R.string.lockout_title), lockout.mTitleView.getText().toString());
        c.get().onBackPressed();
        assertEquals("PermissionsLockout", top(c.get()));
        c.get().findViewById(R.id.fix_button).performClick();
        Intent settings = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(LOCATION);
        reopen(c);
        assertEquals("TabFragment", top(c.get()));
    }

    /**
     * The background-location screen (opened by the launch intent's warp extra) asks for location
     * (200); with only while-in-use granted the user reaches the tabs, and the next resume locks
     * them out until background location is granted too.
     */
    @Test
    public void backgroundLocationScreenThenLockoutWhileRefused() {
        shadowOf(app).denyPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        signedIn("perm-bg@example.com", false, opened).pause().stop().destroy();
        ActivityController<DwApp> c = warp(RequestAllLocationPermissionsFragment.TAG);
        c.get().findViewById(R.id.gps_permission_continue).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        answer(c, request, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("TabFragment", top(c.get()));

        reopen(c);
        assertEquals("PermissionsLockout", top(c.get()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        reopen(c);
        assertEquals("TabFragment", top(c.get()));
    }

    /**
     * A user who has just registered signs in (a first session: no lockout, the motion step still
     * to do) and leaves without giving activity recognition; the next start shows its screen,
     * continue asks for it (204), and once it is granted the user lands on the tabs.
     */
    @Test
    public void activityRecognitionScreenAfterFirstSession() {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        BackendStub.User u = AppTestSupport.backend().addUser("perm-motion@example.com", null, "Perm");
        ActivityController<DwApp> first = start();
        u.profile.addProperty("registration_date", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        AppTestSupport.signIn("perm-motion@example.com");
        AppTestSupport.idleUntil(() -> "TabFragment".equals(top(first.get())), 10000);
        assertTrue("a first session", first.get().isFirstAuthentication());
        first.pause().stop().destroy();

        ActivityController<DwApp> c = start();
        assertTrue(AppTestSupport.idleUntil(() -> RequestActivityRecognitionPermissionFragment.TAG.equals(top(c.get())), 10000));
        assertEquals(app.getString(R.string.activity_permission_title, app.getString(R.string.app_name)),
                ((TextView) c.get().findViewById(R.id.activity_permission_title)).getText().toString());
        c.get().findViewById(R.id.activity_permission_continue).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(204, request.requestCode);
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, request.requestedPermissions[0]);
        answer(c, request, Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals("TabFragment", top(c.get()));
    }

    /** A new registration from the launcher is asked for location (200), then for motion (204), then lands on the tabs. */
    @Test
    public void newRegistrationIsAskedForLocationThenMotion() {
        shadowOf(app).denyPermissions(LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        AppTestSupport.backend();
        ActivityController<DwApp> c = start();
        AccountJobsTest.register(c.get(), "perm-new@example.com");
        AccountJobsTest.shown(c.get(), RequestAllLocationPermissionsFragment.TAG);
        c.get().findViewById(R.id.gps_permission_continue).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        answer(c, request, LOCATION);
        AccountJobsTest.shown(c.get(), RequestActivityRecognitionPermissionFragment.TAG);
        c.get().findViewById(R.id.activity_permission_continue).performClick();
        request = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(204, request.requestCode);
        answer(c, request, Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals("TabFragment", top(c.get()));
    }

    /**
     * On a Samsung phone that still optimises the app, a returning user gets the battery screen
     * (back does not leave it); OK opens the system exemption prompt, and on return the user lands
     * on the tabs.
     */
    @Test
    public void batteryOptimisationScreen() {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ShadowBuild.setManufacturer("samsung");
        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        power.setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ActivityController<DwApp> c = signedIn("perm-battery@example.com", false, opened);
        reopen(c);
        assertEquals(RequestBatteryOptimizationDisableFragment.TAG, top(c.get()));
        c.get().onBackPressed();
        assertEquals(RequestBatteryOptimizationDisableFragment.TAG, top(c.get()));

        c.get().findViewById(R.id.battery_optimization_ok_button).performClick();
        Intent asked = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        power.setIgnoringBatteryOptimizations(app.getPackageName(), true);
        reopen(c);
        assertEquals("TabFragment", top(c.get()));
    }

    /** A notification's warp extra reaches the running app (the launcher is singleTask) and opens that screen over the tabs. */
    @Test
    public void warpReachesTheRunningApp() {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityController<DwApp> c = signedIn("perm-warm@example.com", false, opened);
        c.newIntent(new Intent(app, DwApp.class).putExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", "SettingsFragment"));
        reopen(c);
        assertEquals("SettingsFragment", top(c.get()));
    }

    /** Starts the app with the launcher's warp extra (TabActivity.handleIntent); that screen is on top. */
    private ActivityController<DwApp> warp(String tag) {
        Intent launch = new Intent(app, DwApp.class).putExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", tag);
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class, launch).setup();
        opened.add(c);
        AppTestSupport.idleUntil(() -> tag.equals(top(c.get())), 3000);
        assertEquals(tag, top(c.get()));
        return c;
    }

    /** The system permission dialog: the user grants the given permissions and returns. */
    private void answer(ActivityController<DwApp> c, ShadowActivity.PermissionsRequest request, String... granted) {
        c.pause();
        shadowOf(app).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        c.resume();
        AppTestSupport.idleUntil(() -> "TabFragment".equals(top(c.get())), 3000);
    }

    /**
     * Starts the app and signs a returning user (registered long ago) in; waits for the tabs. A
     * tag user's profile makes the tag the active drive detector.
     */
    static ActivityController<DwApp> signedIn(String email, boolean tagUser, List<ActivityController<DwApp>> opened) {
        BackendStub b = AppTestSupport.backend();
        BackendStub.User u = b.user(email) != null ? b.user(email) : b.addUser(email, null, "Perm");
        u.profile.addProperty("registration_date", "2025-01-01T00:00:00Z");
        u.profile.addProperty("tag_user", tagUser);
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        opened.add(c);
        AppTestSupport.signIn(email);
        AppTestSupport.idleUntil(() -> "TabFragment".equals(top(c.get())), 10000);
        assertEquals("TabFragment", top(c.get()));
        return c;
    }

    private ActivityController<DwApp> start() {
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        opened.add(c);
        return c;
    }

    /** The user leaves the app and comes back to it. */
    static void reopen(ActivityController<DwApp> c) {
        c.pause().stop();
        c.restart().resume();
        AppTestSupport.idleUntil(() -> false, 300);
    }

    static String top(DwApp a) {
        FragmentManager fm = a.getSupportFragmentManager();
        fm.executePendingTransactions();
        int n = fm.getBackStackEntryCount();
        return n == 0 ? null : fm.getBackStackEntryAt(n - 1).getName();
    }
}
