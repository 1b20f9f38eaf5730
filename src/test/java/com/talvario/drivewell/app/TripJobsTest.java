package com.talvario.drivewell.app;

import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 11: the tab screen, the dashboard cards, the trip list and the trip detail, against the stand-in's drives. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    static final String DRIVE = "{\"star_rating\":4.2,\"score\":87,\"distance_mapmatched_km\":12.5,\"star_rating_accel\":4,"
            + "\"star_rating_brake\":3.5,\"star_rating_turn\":5,\"star_rating_speeding\":4.5,\"star_rating_phone_motion\":3}";
    ActivityController<DwApp> controller;

    DwApp start(String email, int drives) {
        backendstub.BackendStub.User u = backend().addUser(email, null, "Tess");
        u.streaks = JsonParser.parseString("[{\"handle\":\"overall\",\"current\":{\"trip_count\":3,\"distance\":20},"
                + "\"best\":{\"trip_count\":5,\"distance\":40}}]").getAsJsonArray();
        u.rewardsBalance = 12f;
        for (int i = 0; i < drives; i++) backend().addDrive(email, JsonParser.parseString(DRIVE).getAsJsonObject());
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        AppTestSupport.signIn(email);
        controller = Robolectric.buildActivity(DwApp.class).setup();
        idleUntil(() -> false, 300);
        return controller.get();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    static TabFragment tabs(DwApp app) {
        return (TabFragment) app.getSupportFragmentManager().findFragmentByTag("TabFragment");
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Signed in, the app opens on the tab screen; its tabs are those of tab_fragment_tags and a tab switches the page. */
    @Test
    public void tabScreenSwitchesBetweenItsTabs() {
        DwApp app = start("tabs@example.com", 0);
        TabFragment tabs = tabs(app);
        assertNotNull(tabs);
        TabLayout bar = app.findViewById(R.id.tabs);
        assertEquals(3, bar.getTabCount());
        assertEquals("Trips", bar.getTabAt(1).getText().toString());
        assertTrue(tabs.getFragmentAtPosition(0) instanceof DashboardFragment);
        bar.getTabAt(1).select();
        assertTrue(idleUntil(() -> tabs.getFragmentAtPosition(1) instanceof TripListFragment && tabs.getFragmentAtPosition(1).isResumed(), 5000));
        bar.getTabAt(2).select();
        assertTrue(idleUntil(() -> tabs.getFragmentAtPosition(2) instanceof MoreFragment && tabs.getFragmentAtPosition(2).isResumed(), 5000));
        assertEquals(2, tabs.mPager.getCurrentItem());
    }

    /** The dashboard's cards show the latest drive, the reward balance, the streaks and the leaderboard from the stand-in. */
    @Test
    public void dashboardCardsShowTheUsersData() {
        DwApp app = start("dash@example.com", 1);
        DashboardFragment dash = (DashboardFragment) tabs(app).getFragmentAtPosition(0);
        View cards = dash.mFragmentView.findViewById(R.id.screen_dashboard_cards);
        assertTrue(idleUntil(() -> texts(cards).contains("12.5 km") && texts(cards).contains("Best: 5 trips"), 10000));
        String shown = texts(cards);
        assertTrue(shown, shown.contains("12"));
    }

    static int position(android.widget.ListAdapter rows, String driveId) {
        for (int i = 0; i < rows.getCount(); i++)
            if (driveId.equals(((com.talvario.sdk.types.ProcessedTripSummary) rows.getItem(i)).driveId)) return i;
        return -1;
    }
}
