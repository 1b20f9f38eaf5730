package com.talvario.drivewell.app;

import static com.talvario.drivewell.app.AccountJobsTest.click;
import static com.talvario.drivewell.app.AccountJobsTest.open;
import static com.talvario.drivewell.app.AccountJobsTest.shown;
import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonParser;
import com.talvario.sdk.AccountManager;
import com.talvario.sdk.ServiceUtils;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import backendstub.BackendStub;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Auto-login link, profile completion, staying signed in and the trial gate, from the launcher against the stand-in (helpers from AccountJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private final Application context = ApplicationProvider.getApplicationContext();

    /** A signed-out install whose permissions were given at onboarding (no permission screen covers the one under test). */
    @Before
    public void onboarded() {
        UserManager users = UserManager.get(context);
        if (users.isAuthenticated()) {
            users.onNotAuthorizedResponse();
        }
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    @After
    public void closed() {
        AccountJobsTest.closeAll();
    }

    /** A link dwapp://autologin?email=&auth_code= opens DwApp and signs in; one without the code shows the error and returns to Welcome. */
    @Test
    public void autoLoginLinkSignsIn() {
        backend().addUser("cai@example.com", null, "Cai");
        Uri link = Uri.parse("dwapp://autologin?email=cai@example.com");
        assertEquals(DwApp.class.getName(), context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, link), 0).activityInfo.name);
        DwApp bad = open(link).get();
        DialogFragment error = shown(bad, "ErrorDialogFragment");
        error.dismiss();
        shown(bad, "WelcomeFragment");
        assertFalse(bad.getModel().isAuthenticated());

        bad.getModel().getAccountManager().requestPin(RequestPinRequest.withEmail("cai@example.com"), null);
        assertTrue(idleUntil(() -> backend().lastPin("cai@example.com") != null, 10000));
        DwApp app = open(Uri.parse(link + "&auth_code=" + backend().lastPin("cai@example.com"))).get();
        shown(app, "TabFragment");
        assertTrue(app.getModel().isAuthenticated());
        assertNull(backend().lastPin("cai@example.com")); // the code was spent at login_step2
    }

    /** With invite drivers off in the user config, a user without an email is asked for one (update_profile); the mobile screen saves a formatted number. */
    @Test
    public void profileIsCompletedWithEmailAndMobile() {
        BackendStub.User u = backend().addUser(null, "6175550142", "Eli");
        backend().setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"enable_invite_drivers\":\"{\\\"enabled\\\":false}\"}"));
        DwApp app = open(null).get();
        AccountManager accounts = app.getModel().getAccountManager();
        accounts.requestPin(RequestPinRequest.withMobile("16175550142"), null);
        assertTrue(idleUntil(() -> u.pin != null, 10000));
        accounts.authenticatePin(new AuthPinRequest(u.pin).withMobile("16175550142"), null);
        ProvideEmailFragment email = shown(app, "ProvideEmailFragment");
        email.mEmailEditText.setText("eli@");
        assertFalse(email.mButton.mLayout.isEnabled());
        email.mEmailEditText.setText("eli@example.com");
        click(email.mButton.mLayout);
        shown(app, "TabFragment");
        assertEquals("eli@example.com", u.profile.get("email").getAsString());

        app.showFragment("ProvideMobileNumberFragment");
        ProvideMobileNumberFragment mobile = shown(app, "ProvideMobileNumberFragment");
        mobile.mEmailEditText.setText("61755");
        assertFalse(mobile.mButton.mLayout.isEnabled());
        mobile.mEmailEditText.setText("617-555-0199");
        click(mobile.mButton.mLayout);
        assertTrue(idleUntil(() -> "16175550199".equals(u.profile.get("mobile").getAsString()), 10000));
        shown(app, "TabFragment");
    }

    /** refresh_session renews the session the app sends with the code login_step1 issued; once the server ends it, the next reply logs out to Welcome. */
    @Test
    public void sessionIsRenewedAndAServerSignOutEndsOnWelcome() {
        AppTestSupport.signIn("gil@example.com");
        DwApp app = open(null).get();
        shown(app, "TabFragment");
        UserManager users = UserManager.get(context);
        String old = users.getSecretsProvider().getSessionId();
        users.refreshSessionId("renew", null); // not a code the stand-in issued: refused, the session stays
        assertTrue(idleUntil(() -> !users.refreshingSession, 10000));
        assertEquals(old, users.getSecretsProvider().getSessionId());
        app.getModel().getAccountManager().requestPin(RequestPinRequest.withEmail("gil@example.com"), null);
        assertTrue(idleUntil(() -> backend().lastPin("gil@example.com") != null, 10000));
        users.refreshSessionId(backend().lastPin("gil@example.com"), null);
        assertTrue(idleUntil(() -> !old.equals(users.getSecretsProvider().getSessionId()), 10000));
        AtomicReference<Profile> reply = new AtomicReference<>();
        app.getModel().getAccountManager().pullProfile(Delay.NONE, reply::set);
        assertTrue(idleUntil(() -> reply.get() != null, 10000));
        assertTrue(reply.get().isSuccess); // the stand-in dropped the old session: the new one is sent

        backend().endSessions(backend().user("gil@example.com"));
        app.getModel().getAccountManager().pullProfile(Delay.NONE, null);
        shown(app, "WelcomeFragment");
        assertFalse(users.isAuthenticated());
    }

    /** A user whose expiration date has passed sees only TrialExpired and nothing records; once the server extends it, the tabs return. */
    @Test
    public void expiredTrialKeepsRecordingOffUntilExtended() {
        BackendStub.User u = backend().addUser("ida@example.com", null, "Ida");
        u.profile.addProperty("expiration_date", "2020-01-01T00:00:00Z");
        AppTestSupport.signIn("ida@example.com");
        ActivityController<DwApp> c = open(null);
        shown(c.get(), "TrialExpiredFragment");
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("TabFragment"));
        assertFalse(UserManager.get(context).isDriveDetectionActive());
        assertTrue(ServiceUtils.getNonStartReasons(context).contains(NonStartReasons.AFTER_EXPIRATION_DATE));
        c.pause().stop().restart().resume(); // back in the app, the screen pulls the profile again: still expired
        idleUntil(() -> false, 1000);
        shown(c.get(), "TrialExpiredFragment");

        u.profile.addProperty("expiration_date", "2099-01-01T00:00:00Z");
        c.pause().stop().restart().resume();
        shown(c.get(), "TabFragment");
        assertTrue(UserManager.get(context).isUserActive());
        assertFalse(ServiceUtils.getNonStartReasons(context).contains(NonStartReasons.AFTER_EXPIRATION_DATE));
    }
}
