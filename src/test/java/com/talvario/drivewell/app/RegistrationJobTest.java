package com.talvario.drivewell.app;

import static com.talvario.drivewell.app.AccountJobsTest.click;
import static com.talvario.drivewell.app.AccountJobsTest.launch;
import static com.talvario.drivewell.app.AccountJobsTest.openLogin;
import static com.talvario.drivewell.app.AccountJobsTest.shown;
import static com.talvario.drivewell.app.AccountJobsTest.text;
import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import androidx.test.core.app.ApplicationProvider;

import com.talvario.drivewell.R;
import com.talvario.sdk.AccountManager;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdkplayground.AppTestSupport;

import backendstub.BackendStub;
import com.talvario.sdkplayground.DwApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 9, registration with terms and the trial the code starts. In a JVM of its own (the SDK keeps its sign-in in singletons); helpers from AccountJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {
    /** Register: preregister, the terms must be agreed to, then register signs in a trial user. */
    @Test
    public void registrationWithTermsStartsATrial() {
        DwApp app = launch();
        click(((WelcomeFragment) shown(app, "WelcomeFragment")).mFragmentView.findViewById(R.id.register));
        RegistrationFragment reg = shown(app, "RegistrationFragment");
        reg.mEmailEditText.setText("dee@example");
        assertFalse(reg.mButton.mLayout.isEnabled());
        reg.mEmailEditText.setText("dee@example.com");
        click(reg.mButton.mLayout);
        RegisterTermsFragment terms = shown(app, "RegisterTermsFragment");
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
}
