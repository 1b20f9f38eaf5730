package com.talvario.drivewell.app;

import static com.talvario.drivewell.app.AccountJobsTest.click;
import static com.talvario.drivewell.app.ProfileJobsTest.layout;
import static com.talvario.drivewell.app.AccountJobsTest.shown;
import static com.talvario.drivewell.app.ProfileJobsTest.start;
import static com.talvario.drivewell.app.AccountJobsTest.text;
import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import backendstub.BackendStub;

import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.new_reward.NewRewardFragment;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.sdk.types.CategoryRankings;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Rewards, badges and the score screens, each from the launcher, signed in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardJobsTest {
    @After
    public void close() {
        new ProfileJobsTest().close();
    }

    /** Balance and brands shown; a value above the balance is refused; the 5 card is claimed. */
    @Test
    public void rewardIsClaimedFromTheBalance() {
        BackendStub.User found = backend().user("rae@example.com"); // a rerun finds the first attempt's user
        BackendStub.User u = found != null ? found : backend().addUser("rae@example.com", null, "Rae");
        u.rewardClaims.clear();
        u.rewardsBalance = 12;
        DwApp app = start("rae@example.com");
        app.showFragment("RewardsFragment");
        RewardsFragment rewards = shown(app, "RewardsFragment");
        assertTrue(rewards instanceof NewRewardFragment);
        assertTrue(idleUntil(() -> rewards.mBalance == 12 && rewards.mAdapter.getItemCount() == 1, 10000));
        assertEquals(RewardsFragment.getRewardBalance(12, app), text(rewards.mBalanceView));

        layout(app);
        rewards.mListView.getChildAt(0).findViewById(R.id.image).performClick();
        assertTrue(idleUntil(() -> rewards.mBrandAdapter != null && rewards.mBrandAdapter.getItemCount() == 2, 5000));
        layout(app);
        RecyclerView values = rewards.mListView;
        assertFalse(values.getChildAt(1).findViewById(R.id.button).isEnabled());
        assertEquals(app.getString(R.string.rewards_insufficient_funds), text(values.getChildAt(1).findViewById(R.id.text)));
        click(values.getChildAt(0).findViewById(R.id.button));

        DialogFragment confirm = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag(RewardsFragment.RewardsDialog.TAG);
        assertTrue(idleUntil(() -> confirm.getDialog() != null && confirm.getDialog().isShowing(), 5000));
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> u.rewardsBalance == 7, 10000));
        assertEquals("coffee-5", u.rewardClaims.get(0).get("utid").getAsString());
        assertTrue(idleUntil(() -> rewards.mBalance == 7, 10000));
    }

    /** The confirm dialog of a claim, recreated with the screen (a rotation), is closed instead of crashing. */
    @Test
    public void confirmDialogIsClosedWhenTheScreenIsRecreated() {
        backend().addUser("rio@example.com", null, "Rio").rewardsBalance = 12;
        DwApp app = start("rio@example.com");
        app.showFragment("RewardsFragment");
        RewardsFragment rewards = shown(app, "RewardsFragment");
        assertTrue(idleUntil(() -> rewards.mBalance == 12 && rewards.mAdapter.getItemCount() == 1, 10000));
        layout(app);
        rewards.mListView.getChildAt(0).findViewById(R.id.image).performClick();
        assertTrue(idleUntil(() -> rewards.mBrandAdapter != null && rewards.mBrandAdapter.getItemCount() == 2, 5000));
        layout(app);
        click(rewards.mListView.getChildAt(0).findViewById(R.id.button));
        assertTrue(idleUntil(() -> app.getSupportFragmentManager().findFragmentByTag(RewardsFragment.RewardsDialog.TAG) != null, 5000));
        ProfileJobsTest.controller.recreate();
        DwApp recreated = ProfileJobsTest.controller.get();
        assertTrue(idleUntil(() -> recreated.getSupportFragmentManager().findFragmentByTag(RewardsFragment.RewardsDialog.TAG) == null, 5000));
    }

    /** With the first-drive reward on in the user's config, a user with a positive balance is offered the first reward to redeem. */
    @Test
    public void firstRewardDialogShowsForAPositiveBalance() {
        backend().addUser("fia@example.com", null, "Fia").rewardsBalance = 5;
        backend().putDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"first_drive_reward\":{\"dialog_action\":\"rewards\"}}"));
        // signed in on the running app, which then fetches the user's config
        ProfileJobsTest.controller = Robolectric.buildActivity(DwApp.class).setup();
        DwApp app = ProfileJobsTest.controller.get();
        AppTestSupport.signIn("fia@example.com");
        shown(app, "TabFragment");
        app.showFragment("RewardsFragment");
        shown(app, "RewardsFragment");
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(app.getString(R.string.first_reward_dialog_header), text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_header)));
    }

    /** The achievements grid holds the user's badges from get_badges; one opens in the badge dialog. */
    @Test
    public void badgesAreListedAndOpened() {
        BackendStub.User u = backend().addUser("bea@example.com", null, "Bea");
        u.badges = JsonParser.parseString("[{\"id\":\"first_drive\",\"title\":\"First drive\",\"summary\":\"Record your first drive\","
                + "\"text\":\"You recorded your first drive\",\"achieved\":true}]").getAsJsonArray();
        DwApp app = start("bea@example.com");
        app.showFragment("AchiementsFragment");
        AchievementsFragment achievements = shown(app, "AchiementsFragment");
        assertTrue(idleUntil(() -> achievements.mAdapter.getCount() == 1, 10000));
        GridView grid = achievements.mFragmentView.findViewById(R.id.screen_grid);
        layout(app);
        grid.getChildAt(0).performClick();
        idleUntil(() -> false, 100);
        BadgeDialog dialog = null;
        for (androidx.fragment.app.Fragment f : app.getSupportFragmentManager().getFragments()) {
            if (f instanceof BadgeDialog) dialog = (BadgeDialog) f;
        }
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
    }

    /** Leaderboard (rank) and the variable leaderboard (rank and score), streaks and trends, as rows. */
    @Test
    public void scoreScreensShowTheServersNumbers() {
        BackendStub.User u = backend().addUser("sam@example.com", null, "Sam");
        backend().addDrive("sam@example.com", JsonParser.parseString("{\"score\":91}").getAsJsonObject());
        u.streaks = JsonParser.parseString("[{\"handle\":\"overall\",\"current\":{\"trip_count\":3},\"best\":{\"trip_count\":5}}]").getAsJsonArray();
        u.scoreHistory = JsonParser.parseString("[{\"name\":\"overall\",\"data\":[{\"date\":\"2026-12-01T00:00:00Z\",\"score\":88}]}]").getAsJsonArray();
        DwApp app = start("sam@example.com");

        List<String> rows = rows(app, "LeaderboardFragment");
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).startsWith("overall: #"));
        rows = rows(app, "VariableLeaderboardFragment");
        assertTrue(rows.toString(), rows.get(0).endsWith("(score 91)"));
        assertEquals("[OVERALL: current 3 trips, best 5 trips]", rows(app, "StreaksFragment").toString());
        rows = rows(app, "TrendsFragment");
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).startsWith("overall ") && rows.get(0).endsWith(": 88"));

        AtomicReference<CategoryRankings> friends = new AtomicReference<>();
        app.getModel().getLeaderboardManager().pullCategoryRankings(Delay.NONE, new QueuedNetworkCallback<CategoryRankings>() {
            @Override
            public void post(CategoryRankings rankings) {
                friends.set(rankings);
            }
        });
        assertTrue(idleUntil(() -> friends.get() != null, 10000));
        assertEquals(1, friends.get().categories.get(0).total);
    }

    /** Personal insights: the current score from /api/v1/appusers/<id>/score/current, field by field. */
    @Test
    public void personalInsightsShowTheCurrentScore() {
        scored(backend().addUser("ian@example.com", null, "Ian"), "{\"overall\":84,\"speeding\":90}");
        DwApp app = start("ian@example.com");
        List<String> rows = rows(app, "PersonalInsightsFragment");
        assertTrue(rows.toString(), rows.contains("overall: 84") && rows.contains("speeding: 90"));
    }

    /** Personal insights opened again before the score is due for an update show the stored score; the API isn't polled (PremiumScoreHelper.shouldPollApi). */
    @Test
    public void personalInsightsPollTheScoreOnlyWhenDue() {
        BackendStub.User u = scored(backend().addUser("ida@example.com", null, "Ida"), "{\"overall\":84}");
        DwApp app = start("ida@example.com");
        assertEquals("[overall: 84]", rows(app, "PersonalInsightsFragment").toString());
        scored(u, "{\"overall\":70}");
        assertEquals("[overall: 84]", rows(app, "PersonalInsightsFragment").toString());
    }

    /** A user past the first three weeks (when the score API is polled) whose current score is the given one. */
    static BackendStub.User scored(BackendStub.User u, String score) {
        u.profile.addProperty("registration_date", Instant.now().minus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        backend().putDocument("/api/v1/appusers/" + u.shortUserId + "/score/current/", JsonParser.parseString(score));
        return u;
    }

    /**
     * Signed in on the running app: with distraction content on in the user's config, the summary lists each
     * trip's phone use rating; the discount screen shows the DISCOUNT_INFORMATION content fetched after sign-in.
     */
    @Test
    public void distractionSummaryAndDiscountInformationAfterSignIn() {
        backend().addUser("dee@example.com", null, "Dee");
        backend().addDrive("dee@example.com", JsonParser.parseString("{\"star_rating_phone_motion\":3.5}").getAsJsonObject());
        backend().putDocument("/mobile/v3/get_user_mobile_config",
                JsonParser.parseString("{\"config\":{\"enable_distraction_content\":\"true\"}}"));
        backend().putDocument("/mobile/v3/get_marketing_materials",
                JsonParser.parseString("{\"sequence\":3,\"materials\":{\"DISCOUNT_INFORMATION\":{\"text\":\"<p>Save 10%</p>\"}}}"));
        // signed in on the running app, which then fetches the user's config
        ProfileJobsTest.controller = Robolectric.buildActivity(DwApp.class).setup();
        DwApp app = ProfileJobsTest.controller.get();
        AppTestSupport.signIn("dee@example.com");
        DwApplication application = (DwApplication) app.getApplication();
        assertTrue(idleUntil(() -> application.getDistractionManager().getTrips().size() == 1, 10000));
        List<String> rows = rows(app, "DistractionSummaryFragment");
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).endsWith(": phone use rating 3.5"));

        assertTrue(idleUntil(() -> MarketingMaterialsManager.get(app).resolve("DISCOUNT_INFORMATION") != null, 10000));
        app.showFragment("DiscountInformationFragment");
        DwFragment discount = shown(app, "DiscountInformationFragment");
        WebView web = discount.mFragmentView.findViewById(R.id.screen_web);
        assertEquals("<p>Save 10%</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    static List<String> rows(DwApp app, String tag) {
        app.showFragment(tag);
        DwFragment screen = shown(app, tag);
        ListView list = screen.mFragmentView.findViewById(R.id.screen_list);
        assertTrue(tag, idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        app.onBackPressed();
        idleUntil(() -> false, 100);
        return rows;
    }
}
