package com.talvario.drivewell.app;

import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.talvario.drivewell.R;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.util.Sp;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Welcome, sign-in, registration and logout, each from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final List<ActivityController<DwApp>> opened = new ArrayList<>();

    @Before
    public void signedOut() {
        // the SDK's UserManager outlives the test that signed in (one JVM); a new install starts signed out
        UserManager users = UserManager.get(ApplicationProvider.getApplicationContext());
        if (users.isAuthenticated()) {
            users.onNotAuthorizedResponse();
        }
    }

    /** The app leaves the foreground: the model's start count is static, so the next test's app starts its model again. */
    @After
    public void closed() {
        closeAll();
    }

    /** A new install shows Welcome; its buttons open registration and login. */
    @Test
    public void welcomeLeadsToRegistrationAndLogin() {
        DwApp app = launch();
        WelcomeFragment welcome = shown(app, "WelcomeFragment");
        click(welcome.mFragmentView.findViewById(R.id.register));
        assertTrue(shown(app, "RegistrationFragment") instanceof com.talvario.sdkplayground.RegistrationFragment);
        app.onBackPressed();
        openLogin(app);
        shown(app, "LoginRequestPinFragment");
    }

    /** Step 1: a malformed email keeps Continue off; an unknown one shows the code's error; a known one gets a PIN. */
    @Test
    public void loginStep1RequestsAPin() {
        backend().addUser("ann@example.com", null, "Ann");
        LoginRequestPinFragment step1 = openLogin(launch());
        step1.mIdEditText.setText("ann@example");
        assertFalse(step1.mButton.mLayout.isEnabled());
        step1.mIdEditText.setText("nobody@example.com");
        click(step1.mButton.mLayout);
        assertTrue(idleUntil(() -> step1.mErrorLayout.getVisibility() == View.VISIBLE, 10000));
        assertEquals("That account was not found.", text(step1.mErrorMessage));
        step1.mIdEditText.setText("ann@example.com");
        click(step1.mButton.mLayout);
        LoginAuthPinFragment step2 = shown(step1.mActivity, "LoginAuthPinFragment");
        assertEquals("ann@example.com", step2.getArguments().getString(LoginAuthPinFragment.ARG_LOGIN_IDENTIFIER));
        assertNotNull(backend().lastPin("ann@example.com"));
    }

    /** Step 2: a wrong PIN shows the code's error; the issued PIN signs in and ends on the tab screen. */
    @Test
    public void loginStep2WithThePinEndsOnTabs() {
        backend().addUser("bob@example.com", null, "Bob");
        LoginRequestPinFragment step1 = openLogin(launch());
        DwApp app = (DwApp) step1.mActivity;
        step1.mIdEditText.setText("bob@example.com");
        click(step1.mButton.mLayout);
        LoginAuthPinFragment step2 = shown(app, "LoginAuthPinFragment");
        String pin = backend().lastPin("bob@example.com");
        step2.mPinEditText.setText(pin.equals("0000") ? "1111" : "0000");
        click(step2.mButton.mLayout);
        assertTrue(idleUntil(() -> step2.mErrorLayout.getVisibility() == View.VISIBLE, 10000));
        assertEquals("You are not signed in. Please sign in again.", text(step2.mErrorMessage));
        assertFalse(app.getModel().isAuthenticated());

        step2.mPinEditText.setText(pin);
        click(step2.mButton.mLayout);
        shown(app, "TabFragment");
        assertTrue(app.getModel().isAuthenticated());
    }

    /** Register: preregister shows the server's terms, which must be agreed to, then register signs in a trial user. */
    @Test
    public void registrationWithTermsStartsATrial() {
        DwApp app = launch();
        click(((WelcomeFragment) shown(app, "WelcomeFragment")).mFragmentView.findViewById(R.id.register));
        RegistrationFragment reg = shown(app, "RegistrationFragment");
        reg.mEmailEditText.setText("dee@example");
        assertFalse(reg.mButton.mLayout.isEnabled());
        reg.mEmailEditText.setText("dee@example.com");
        assertTrue(idleUntil(() -> MarketingMaterialsManager.get(app).resolve("TERMS_TRIAL") != null, 20000)); // fetched signed out
        click(reg.mButton.mLayout);
        RegisterTermsFragment terms = shown(app, "RegisterTermsFragment");
        WebView web = terms.mFragmentView.findViewById(R.id.termsWebView);
        assertTrue(idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000));
        assertEquals("Terms of use: drive safely and keep your phone away while driving.", shadowOf(web).getLastLoadDataWithBaseURL().data);
        View agree = app.findViewById(R.id.agreeOnTermsCheckBox);
        View go = terms.mFragmentView.findViewById(R.id.termsContinueButton);
        assertFalse(go.isEnabled());
        click(agree);
        click(go);
        shown(app, "TabFragment");
        assertTrue(backend().user("dee@example.com").registered);
        int days = app.getModel().getAccountManager().getDaysRemainingInTrial();
        assertTrue("trial days " + days, days == 30 || days == 31);
        assertEquals("TERMS_TRIAL", app.getModel().getAccountManager().getTermsHandle());
    }

    /** Settings' logout deauthorizes the device at the stand-in, clears the user's preferences and returns to Welcome. */
    @Test
    public void logoutReturnsToWelcome() {
        AppTestSupport.signIn("fay@example.com");
        DwApp app = launch();
        shown(app, "TabFragment");
        assertTrue(Sp.get().contains(DwApp.PREF_IS_USER_FIRST_SESSION));
        app.showFragment("SettingsFragment");
        SettingsFragment settings = shown(app, "SettingsFragment");
        click(settings.mFragmentView.findViewById(R.id.settings_logout_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(app, "WelcomeFragment");
        assertFalse(app.getModel().isAuthenticated());
        assertFalse(Sp.get().contains(DwApp.PREF_IS_USER_FIRST_SESSION));
    }

    static DwApp launch() {
        return launch(null);
    }

    static DwApp launch(Uri link) {
        DwApp app = open(link).get();
        idleUntil(() -> false, 300);
        return app;
    }

    /** Starts the launcher (with a link as its data, if any) and keeps it for closeAll. */
    static ActivityController<DwApp> open(Uri link) {
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class, link == null ? null : new Intent(Intent.ACTION_VIEW, link)).setup();
        opened.add(c);
        return c;
    }

    static void closeAll() {
        for (ActivityController<DwApp> c : opened) {
            c.pause().stop();
        }
        opened.clear();
    }

    /** Registers from Welcome: email, terms agreed, register. */
    static void register(DwApp app, String email) {
        click(((WelcomeFragment) shown(app, "WelcomeFragment")).mFragmentView.findViewById(R.id.register));
        RegistrationFragment reg = shown(app, "RegistrationFragment");
        reg.mEmailEditText.setText(email);
        click(reg.mButton.mLayout);
        RegisterTermsFragment terms = shown(app, "RegisterTermsFragment");
        click(app.findViewById(R.id.agreeOnTermsCheckBox));
        click(terms.mFragmentView.findViewById(R.id.termsContinueButton));
    }

    static LoginRequestPinFragment openLogin(DwApp app) {
        click(((WelcomeFragment) shown(app, "WelcomeFragment")).mFragmentView.findViewById(R.id.login));
        return shown(app, "LoginRequestPinFragment");
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(androidx.fragment.app.FragmentActivity app, String tag) {
        assertTrue(tag, idleUntil(() -> {
            Fragment f = app.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed();
        }, 10000));
        return (T) app.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(View v) {
        assertTrue("enabled", v.isEnabled());
        v.performClick();
        idleUntil(() -> false, 100);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
