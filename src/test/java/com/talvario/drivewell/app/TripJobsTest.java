package com.talvario.drivewell.app;

import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.drivewell.api.database.DbAccessLayer;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.AppModel;
import com.talvario.sdk.ExternalTripManager;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.util.Sp;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import backendstub.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The tab screen, the dashboard cards, the trip list and the trip detail, against the stand-in's drives. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    static final String DRIVE = "{\"star_rating\":4.2,\"score\":87,\"distance_mapmatched_km\":12.5,\"star_rating_accel\":4,"
            + "\"star_rating_brake\":3.5,\"star_rating_turn\":5,\"star_rating_speeding\":4.5,\"star_rating_phone_motion\":3}";
    ActivityController<DwApp> controller;
    ActivityController<TripDetailActivity> detail;

    DwApp start(String email, int drives) {
        return start(email, drives, false);
    }

    /** Signed in before the launcher starts, or on it (then it fetches the user's mobile config). */
    DwApp start(String email, int drives, boolean onLauncher) {
        BackendStub.User u = backend().user(email) != null ? backend().user(email) : backend().addUser(email, null, "Tess");
        u.streaks = JsonParser.parseString("[{\"handle\":\"overall\",\"current\":{\"trip_count\":3,\"distance\":20},"
                + "\"best\":{\"trip_count\":5,\"distance\":40}}]").getAsJsonArray();
        u.rewardsBalance = 12f;
        for (int i = 0; i < drives; i++) backend().addDrive(email, JsonParser.parseString(DRIVE).getAsJsonObject());
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        if (!onLauncher) AppTestSupport.signIn(email);
        controller = Robolectric.buildActivity(DwApp.class).setup();
        if (onLauncher) AppTestSupport.signIn(email);
        assertTrue(idleUntil(() -> tabs(controller.get()) != null && tabs(controller.get()).isResumed(), 10000));
        return controller.get();
    }

    @After
    public void close() {
        if (detail != null) detail.pause().stop().destroy();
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
        // the leaderboard card lists the stand-in's one category though the card asks for up to 3
        assertTrue(idleUntil(() -> texts(cards).contains("12.5 km") && texts(cards).contains("Best: 5 trips")
                && texts(cards).contains("overall"), 10000));
        String shown = texts(cards);
        assertTrue(shown, shown.contains("12"));
        // no Facebook token is stored, so the SDK's requests carry none
        assertTrue(idleUntil(() -> backend().lastHeaders.containsKey("/mobile/v3/get_drive_list"), 10000));
        assertNull(backend().lastHeaders.get("/mobile/v3/get_drive_list").get("x-cmt-facebook-token"));
    }

    /** Manual record: the stop's result that arrives after the screen was left does not crash the app. */
    @Test
    public void manualStopReportedAfterTheScreenIsLeft() {
        DwApp app = start("manual@example.com", 0);
        Sp.get().edit().putBoolean(AppConfiguration.PREF_ENABLE_MANUAL_RECORD_KEY, true).apply(); // the More menu's manual record is on
        app.showFragment("ManualRecordFragment");
        ManualRecordFragment manual = AccountJobsTest.shown(app, "ManualRecordFragment");
        manual.mFragmentView.findViewById(R.id.screen_manual_stop).performClick();
        app.getSupportFragmentManager().popBackStackImmediate();
        assertFalse(manual.isAdded());
        assertTrue(idleUntil(() -> ExternalTripManager.tripRequestQueue.isEmpty(), 5000));
        idleUntil(() -> false, 500);
    }

    /** With the user's trips stored, the model's heartbeat (every 10 s) reads their latest end time back and goes on. */
    @Test
    public void heartbeatKeepsRunningWithTrips() throws InterruptedException {
        AppModel model = (AppModel) start("beat@example.com", 3).getModel();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            idleUntil(() -> false, 300);
        }
        CountDownLatch beaten = new CountDownLatch(1);
        model.heartbeatHandler.post(beaten::countDown);
        assertTrue("heartbeat thread died", beaten.await(3, TimeUnit.SECONDS));
    }

    /** The banner of the user's mobile config shows at the top of the dashboard when the user comes back to the app. */
    @Test
    public void dashboardShowsTheConfiguredBanner() {
        backend().setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"engagement_banner_dashboard\":{\"text\":\"DASH_TIP\"}}"));
        backend().setDocument("/mobile/v3/get_marketing_materials", JsonParser.parseString("{\"sequence\":5,\"materials\":{\"DASH_TIP\":{\"html\":\"Buckle up\"}}}"));
        DwApp app = start("banner@example.com", 0, true);
        backend().setDocument("/mobile/v3/get_user_mobile_config", new JsonObject());
        assertTrue(idleUntil(() -> MarketingMaterialsManager.get(app).resolve("DASH_TIP") != null, 20000));
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(DwApp.class).setup();
        assertTrue(idleUntil(() -> tabs(controller.get()) != null && tabs(controller.get()).getFragmentAtPosition(0) != null, 10000));
        ViewGroup cards = tabs(controller.get()).getFragmentAtPosition(0).getView().findViewById(R.id.screen_dashboard_cards);
        assertTrue(idleUntil(() -> cards.getChildCount() > 0 && texts(cards.getChildAt(0)).contains("Buckle up"), 10000));
    }

    /** The trips tab once the list holds all the given drives of the stand-in. */
    static TripListFragment list(DwApp app, String... driveIds) {
        tabs(app).selectTab(1);
        TripListFragment list = (TripListFragment) tabs(app).getFragmentAtPosition(1);
        assertTrue(idleUntil(() -> list.isResumed() && list.mListView != null
                && Arrays.stream(driveIds).allMatch(id -> position(list.mListView.getAdapter(), id) >= 0), 10000));
        return list;
    }

    /** Taps the row and starts the activity it asked for. */
    TripDetailActivity open(DwApp app, TripListFragment list, int at) {
        list.mListView.performItemClick(list.mListView.getAdapter().getView(at, null, list.mListView), at, at);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(TripDetailActivity.class, intent).setup();
        idleUntil(() -> false, 300);
        Dialog tip = ShadowDialog.getLatestDialog(); // the labelling tip shown the first time
        if (tip != null) tip.dismiss();
        return detail.get();
    }

    /** A row per drive; a row opens the detail with the trip's stars, breakdown and label; the arrows page to the next trip and back. */
    @Test
    public void tripListOpensTheDetailWhichPagesThroughTheTrips() {
        BackendStub.User u = backend().addUser("list@example.com", null, "Tess");
        String driven = backend().addDrive("list@example.com", JsonParser.parseString(DRIVE).getAsJsonObject()).get("drive_id").getAsString();
        String labelled = backend().addDrive("list@example.com", JsonParser.parseString(DRIVE).getAsJsonObject()).get("drive_id").getAsString();
        u.labels.put(labelled, JsonParser.parseString("{\"drive_id\":\"" + labelled + "\",\"user_transportation_mode\":\"PASSENGER\",\"label_sequence\":"
                + ++u.labelSequence + "}").getAsJsonObject());
        DwApp app = start("list@example.com", 0);
        TripListFragment list = list(app, driven, labelled);
        ListAdapter rows = list.mListView.getAdapter();
        int at = position(rows, driven);
        String row = texts(rows.getView(at, null, list.mListView));
        assertTrue(row, row.contains("12.5 km") && !row.contains("Trip status no score"));
        row = texts(rows.getView(position(rows, labelled), null, list.mListView));
        assertTrue(row, row.contains("Trip status no score")); // a passenger trip, as get_drive_labels says
        TripDetailActivity screen = open(app, list, at);
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("12.5 km") && shown.contains("Label driver") && shown.contains("Score Breakdown Key Breaking\n3.5\n"));
        RatingBar stars = screen.findViewById(R.id.driveRatingBarHigh); // 4.2 stars, in the bar's half-star steps
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(4.2f, stars.getRating(), stars.getStepSize());
        Rect seen = new Rect(); // the trip's times and distance and its stars are laid out on the screen, not below it
        assertTrue(screen.findViewById(R.id.driveDistanceForDurationTextView).getGlobalVisibleRect(seen) && stars.getGlobalVisibleRect(seen));
        boolean next = position(rows, labelled) > at;
        View toward = next ? screen.mNavigationRight : screen.mNavigationLeft, back = next ? screen.mNavigationLeft : screen.mNavigationRight;
        assertTrue(idleUntil(() -> toward.getVisibility() == View.VISIBLE, 5000));
        toward.performClick();
        assertEquals(labelled, screen.mProcessedTripSummary.driveId);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Label passenger"));
        back.performClick();
        assertEquals(driven, screen.mProcessedTripSummary.driveId);
    }

    /** The trip list shows the main menu; its sync (DwFragment.onSyncClick → userRequestedSync) brings a drive the server has since got. */
    @Test
    public void mainMenuSyncPullsTheTripList() {
        DwApp app = start("menusync@example.com", 0);
        TripListFragment list = list(app);
        String id = backend().addDrive("menusync@example.com", JsonParser.parseString(DRIVE).getAsJsonObject()).get("drive_id").getAsString();
        assertTrue(idleUntil(() -> app.getToolbar().getMenu().findItem(R.id.menu_sync) != null, 5000));
        app.getToolbar().getMenu().performIdentifierAction(R.id.menu_sync, 0);
        assertTrue(idleUntil(() -> position(list.mListView.getAdapter(), id) >= 0, 10000));
    }

    /** Edit marks the trip as business with a note, the label button makes it a passenger trip; the screen shows it, set_drive_labels sends both. */
    @Test
    public void relabelTrip() {
        DwApp app = start("label@example.com", 1);
        String id = backend().user("label@example.com").drives.keySet().iterator().next();
        TripListFragment list = list(app, id);
        TripDetailActivity screen = open(app, list, position(list.mListView.getAdapter(), id));
        shadowOf(screen).clickMenuItem(R.id.menu_bulk_edit); // business or private, with a note
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) edit.findViewById(R.id.tripBusinessRadioBusiness)).setChecked(true);
        ((TextView) edit.findViewById(R.id.tripBusinessNoteEditText)).setText("client visit");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.classification_fab).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.trans_mode_grid_not_driving);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(idleUntil(() -> backend().user("label@example.com").labels.containsKey(id), 10000));
        JsonObject sent = backend().user("label@example.com").labels.get(id);
        assertEquals("PASSENGER", sent.get("user_transportation_mode").getAsString());
        assertTrue(sent.get("business").getAsBoolean());
        assertEquals("client visit", sent.get("business_note").getAsString());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Label passenger"));
    }

    /** With the v1 API switched on in the user's mobile config, the listed drives are synced from /api/v1/drives/ into TripsDb. */
    @Test
    public void v1DrivesAreSyncedIntoTheTripsDb() {
        backend().setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"use_v1_api\":\"true\"}"));
        DwApp app = start("v1@example.com", 1, true);
        backend().setDocument("/mobile/v3/get_user_mobile_config", new JsonObject());
        assertTrue(idleUntil(() -> ((DwApplication) app.getApplication()).isV1ApiUsed(), 10000));
        String id = backend().user("v1@example.com").drives.keySet().iterator().next();
        list(app, id);
        DbAccessLayer db = new DbAccessLayer(app.getApplication());
        ExecutorService io = Executors.newSingleThreadExecutor(); // Room refuses the main thread
        Supplier<DriveDetailsNew> stored = () -> {
            try {
                return io.submit(() -> db.getJoinedDriveForId(id)).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        assertTrue(idleUntil(() -> stored.get() != null, 10000));
        assertEquals(87.0, stored.get().drive.score, 0.01);
        io.shutdown();
    }

    static int position(ListAdapter rows, String driveId) {
        for (int i = 0; i < rows.getCount(); i++)
            if (driveId.equals(((ProcessedTripSummary) rows.getItem(i)).driveId)) return i;
        return -1;
    }
}
