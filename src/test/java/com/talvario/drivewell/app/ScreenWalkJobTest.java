package com.talvario.drivewell.app;

import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.talvario.drivewell.R;
import com.talvario.sdkplayground.DwApp;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The way in by touch from the first screen on a phone of 360 x 740 dp: on each screen every control
 * and text that shows has a size, lies on the screen (scrolled to, where it scrolls) and is the view a
 * touch at its centre reaches; the walk itself goes on by touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-mdpi")
public class ScreenWalkJobTest {
    @After
    public void closed() {
        AccountJobsTest.closeAll();
    }

    @Test
    public void everyControlOnTheWayInShowsAndTakesATouch() {
        backend().addUser("walk@example.com", null, "Walker");
        ActivityController<DwApp> c = AccountJobsTest.open(null);
        DwApp app = c.get();
        checked(app, "WelcomeFragment");
        tap(app.findViewById(R.id.login));
        LoginRequestPinFragment step1 = checked(app, "LoginRequestPinFragment");
        step1.mIdEditText.setText("walk@example.com");
        tap(step1.mButton.mLayout);
        checked(app, "LoginAuthPinFragment");
        app.onBackPressed();
        app.onBackPressed();
        tap(((WelcomeFragment) AccountJobsTest.shown(app, "WelcomeFragment")).mFragmentView.findViewById(R.id.register));
        RegistrationFragment reg = checked(app, "RegistrationFragment");
        reg.mEmailEditText.setText("walk-" + System.nanoTime() + "@example.com"); // new on a rerun too
        assertTrue(idleUntil(() -> MarketingMaterialsManager.get(app).resolve("TERMS_TRIAL") != null, 20000));
        tap(reg.mButton.mLayout);
        RegisterTermsFragment terms = checked(app, "RegisterTermsFragment");
        tap(terms.mFragmentView.findViewById(R.id.agreeOnTermsCheckBox));
        tap(terms.mFragmentView.findViewById(R.id.termsContinueButton));
        tap(checked(app, RequestAllLocationPermissionsFragment.TAG).getView().findViewById(R.id.gps_permission_continue));
        granted(c);
        tap(checked(app, RequestActivityRecognitionPermissionFragment.TAG).getView().findViewById(R.id.activity_permission_continue));
        granted(c);
        TabFragment tabs = AccountJobsTest.shown(app, "TabFragment");
        TabLayout bar = app.findViewById(R.id.tabs);
        for (int i = 0; i < bar.getTabCount(); i++) {
            int index = i;
            tap(bar.getTabAt(i).view);
            assertTrue("tab " + i, idleUntil(() -> tabs.mPager.getCurrentItem() == index && tabs.getFragmentAtPosition(index).isResumed(), 5000));
            check(tabs.mAdapter.mTags[i], tabs.getFragmentAtPosition(i).getView());
        }
        tap(textView(tabs.getFragmentAtPosition(2).getView(), app.getString(R.string.menu_profile)));
        checked(app, "ProfileFragment");
    }

    private static <T extends Fragment> T checked(DwApp app, String tag) {
        idleUntil(() -> tag.equals(PermissionJobsTest.top(app)), 20000);
        T f = AccountJobsTest.shown(app, tag);
        idleUntil(() -> false, 500);
        check(tag, f.getView());
        return f;
    }

    /** Fails, naming each, on a control or text of the screen that is 0 px, off the screen or under another view. */
    private static void check(String screen, View root) {
        StringBuilder faults = new StringBuilder();
        View window = root.getRootView();
        visit(root, window, faults);
        if (faults.length() > 0) {
            fail(screen + ":" + faults);
        }
    }

    private static void visit(View v, View window, StringBuilder faults) {
        if (!v.isShown()) {
            return;
        }
        boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        if (v.isClickable() && !(v instanceof AdapterView) || v instanceof EditText || text) { // a list's rows are its controls
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            idleUntil(() -> false, 20);
            Rect r = new Rect();
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName() + (text ? " \"" + ((TextView) v).getText() + "\"" : "");
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                faults.append(' ').append(name).append(" is 0 px;");
            } else if (!v.getGlobalVisibleRect(r) || r.width() * 2 < v.getWidth() || !new Rect(0, 0, window.getWidth(), window.getHeight()).contains(r)) {
                faults.append(' ').append(name).append(" is off the screen ").append(r).append(';');
            } else if (v.isClickable()) {
                View hit = touched(window, r.centerX(), r.centerY());
                if (!reaches(hit, v)) {
                    faults.append(' ').append(name).append(" is under ").append(hit).append(';');
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                visit(((ViewGroup) v).getChildAt(i), window, faults);
            }
        }
    }

    /** The clickable view that a touch at x, y in the window goes to: the topmost shown child under it, as dispatch picks. */
    private static View touched(View v, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                Rect r = new Rect();
                if (c.isShown() && c.getGlobalVisibleRect(r) && r.contains(x, y)) {
                    View hit = touched(c, x, y);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    private static boolean reaches(View hit, View target) {
        for (View h = hit; h != null; h = h.getParent() instanceof View ? (View) h.getParent() : null) {
            if (h == target) {
                return true;
            }
        }
        return false;
    }

    /** The permissions that the screen asked for are granted. */
    private static void granted(ActivityController<DwApp> c) {
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        c.pause();
        shadowOf(c.get().getApplication()).grantPermissions(request.requestedPermissions);
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        c.resume();
    }

    /** A finger down and up at the view's centre, through the window. */
    private static void tap(View v) {
        Rect r = new Rect();
        assertTrue("tap on a shown view", v != null && v.isShown() && v.getGlobalVisibleRect(r));
        long t = SystemClock.uptimeMillis();
        View window = v.getRootView();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        idleUntil(() -> false, 200);
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            window.draw(frame); // drawn frames move scrolls on, as a page's after a tab's touch
        }
    }

    private static View textView(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = textView(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
