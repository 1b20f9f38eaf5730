package com.talvario.sdkplayground;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the backend stand-in, then DwApplication and the launcher activity
 * under Robolectric; prints the screen that shows first and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppTestSupport.backend();
        DwApp activity = Robolectric.buildActivity(DwApp.class).setup().get();
        AppTestSupport.idleUntil(() -> false, 1000);
        assertNotNull(activity);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("screen: " + f.getClass().getName() + " tag=" + f.getTag());
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
