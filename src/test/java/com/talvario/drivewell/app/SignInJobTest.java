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

/** Issue 9, log in step 2: the PIN the stand-in issued signs in; a wrong one shows the error. In a JVM of its own (the SDK keeps its sign-in in singletons); helpers from AccountJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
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
}
