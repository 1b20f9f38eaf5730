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

import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import backendstub.BackendStub;

import com.talvario.drivewell.R;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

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

    @Before
    public void freshPrefs() {
        // AppPrefs keeps the first Application's file in a static; each test has a new one.
        AppPrefs._sdkPrefs = null;
        AppPrefs._retainedSharedPrefs = null;
    }

    /** The protected-apps prompt shows on every start until its box is ticked. */
    @Test
    public void protectedAppsPromptShowsUntilTickedOff() {
        AppTestSupport.backend();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        ActivityController<DwApp> first = Robolectric.buildActivity(DwApp.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(app.getString(R.string.huawei_protected_apps), shadowOf(prompt).getTitle().toString());
        first.pause().stop().destroy();
        Robolectric.buildActivity(DwApp.class).setup();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("shown again while not ticked", again != prompt && again.isShowing());
        ((CheckBox) again.findViewById(R.id.checkbox)).setChecked(true);
        again.dismiss();
        Robolectric.buildActivity(DwApp.class).setup();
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
        ActivityController<DwApp> c = signedIn("perm-loc@example.com", true, false);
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

    /** Starts the app, signs the user in on the welcome screen and waits for the tabs. */
    private ActivityController<DwApp> signedIn(String email, boolean returning, boolean tagUser) {
        BackendStub b = AppTestSupport.backend();
        BackendStub.User u = b.user(email) != null ? b.user(email) : b.addUser(email, null, "Perm");
        if (returning) {
            u.profile.addProperty("registration_date", "2025-01-01T00:00:00Z");
        }
        u.profile.addProperty("tag_user", tagUser);
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        AppTestSupport.signIn(email);
        AppTestSupport.idleUntil(() -> "TabFragment".equals(top(c.get())), 10000);
        assertEquals("TabFragment", top(c.get()));
        return c;
    }

    /** The user leaves the app and comes back to it. */
    private static void reopen(ActivityController<DwApp> c) {
        c.pause().stop();
        c.restart().resume();
        AppTestSupport.idleUntil(() -> false, 300);
    }

    private static String top(DwApp a) {
        FragmentManager fm = a.getSupportFragmentManager();
        fm.executePendingTransactions();
        int n = fm.getBackStackEntryCount();
        return n == 0 ? null : fm.getBackStackEntryAt(n - 1).getName();
    }
}
