package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import backendstub.BackendStub;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.impact.ImpactActivity;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.sdk.ImpactManagerObservable;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.types.ComparableVersion;
import com.talvario.sdkplayground.SdkPgPushMessageIntentService;
import com.talvario.sdkplayground.SdkPgSettingsFragment;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Help, contact, settings, More diagnostics and notices, signed in from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
    private BackendStub backend;
    private final List<ActivityController<DwApp>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        backend = AppTestSupport.backend();
        MoreFragment.mNoOtherDriverInPolicy = null;
        backend.setDocument("/mobile/v3/get_user_mobile_config", new JsonObject());
    }

    @After
    public void tearDown() {
        for (ActivityController<DwApp> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void contactUsSendsMessage() {
        DwApp app = start("help@contact.test");
        Fragment contact = contactUs(app);
        int before = backend.supportEmails.size();

        shadowOf(app).clickMenuItem(R.id.menu_send_message);
        assertEquals(app.getString(R.string.contactUsByEmailNoMessageWarning), ShadowToast.getTextOfLatestToast());

        ((EditText) contact.getView().findViewById(R.id.contactUsEmailEditText)).setText("The app lost my drive");
        shadowOf(app).clickMenuItem(R.id.menu_send_message);
        assertTrue(AppTestSupport.idleUntil(() -> backend.supportEmails.size() > before, 10000));
        JsonObject mail = backend.supportEmails.get(backend.supportEmails.size() - 1);
        assertTrue(mail.toString(), mail.toString().contains("The app lost my drive"));
        assertTrue(mail.toString(), mail.toString().contains("help@contact.test"));
        SocialJobsTest.assertDialog(R.string.supportEmailSuccessBody);
    }

    /** The contact screen, opened from Help on the More tab. */
    private static ContactUsByEmailFragment contactUs(DwApp app) {
        SocialJobsTest.clickMoreItem(app, "HelpFragment");
        ListView rows = SocialJobsTest.shown(app, "HelpFragment").getView().findViewById(R.id.screen_list);
        rows.performItemClick(null, 1, 1);
        return (ContactUsByEmailFragment) SocialJobsTest.shown(app, "ContactUsByEmailFragment");
    }

    /** Contact us: typing shows the done icon; the back key that closes the keyboard (PreImeEditText, over the bus) brings back send. */
    @Test
    @Config(qualifiers = "h800dp") // room for the text field below the help page's header
    public void contactUsBackKeyRestoresTheSendIcon() {
        DwApp app = start("back@contact.test");
        ContactUsByEmailFragment contact = contactUs(app);
        EditText text = contact.getView().findViewById(R.id.contactUsEmailEditText);
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        text.requestFocus();
        assertEquals(R.drawable.ic_done_24dp, shadowOf(contact.sendDoneItem.getIcon()).getCreatedFromResId());
        app.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(R.drawable.ic_send_24dp, shadowOf(contact.sendDoneItem.getIcon()).getCreatedFromResId());
    }

    @Test
    public void faqShowsItemsWithServerContent() {
        DwApp app = start("faq@help.test");
        // the marketing content comes down after sign-in
        assertTrue(AppTestSupport.idleUntil(() -> MarketingMaterialsManager.get(app).resolve("faq_scoring") != null, 20000));
        SocialJobsTest.clickMoreItem(app, "FaqFragment");
        ListView items = SocialJobsTest.shown(app, "FaqFragment").getView().findViewById(R.id.more_list);
        assertEquals(app.getResources().getStringArray(R.array.faq_list_titles).length, items.getAdapter().getCount());
        items.performItemClick(null, 1, 1);
        WebView web = SocialJobsTest.shown(app, "FaqItemFragment").getView().findViewById(R.id.faqWebView); // the one the item shows
        assertEquals("Each drive is scored from your braking, acceleration, speed and phone use.", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void settingsShowVersionAndLogOut() {
        DwApp app = start("settings@help.test");
        SocialJobsTest.clickMoreItem(app, "SettingsFragment");
        Fragment settings = SocialJobsTest.shown(app, "SettingsFragment");
        assertTrue(settings instanceof SdkPgSettingsFragment);
        TextView version = settings.getView().findViewById(R.id.aboutVersionValue);
        assertEquals(app.getModel().getConfiguration().getAppVersion().replace("sdkplayground", "triptester"), version.getText().toString());
        assertFalse(version.getText().toString().contains("sdkplayground"));

        Switch notify = settings.getView().findViewById(R.id.settings_notify_results_switch);
        boolean was = notify.isChecked();
        notify.performClick();
        assertEquals(!was, app.getModel().getDeviceSettingsManager().isNotifyOnNewResults());

        settings.getView().findViewById(R.id.settings_logout_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SocialJobsTest.shown(app, "WelcomeFragment");
        assertFalse(app.getModel().isAuthenticated());
    }

    @Test
    public void moreListsEnabledScreensAndRunsDiagnostics() {
        backend.setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"enable_distraction_content\":\"true\"}"));
        DwApp app = start("more@help.test");
        TabFragment tabs = (TabFragment) SocialJobsTest.shown(app, "TabFragment");
        tabs.selectTab(2);
        assertTrue(AppTestSupport.idleUntil(() -> tabs.getFragmentAtPosition(2) != null && tabs.getFragmentAtPosition(2).getView() != null, 5000));
        assertTrue(tabs.getFragmentAtPosition(2) instanceof com.talvario.sdkplayground.MoreFragment);
        ListView list = tabs.getFragmentAtPosition(2).getView().findViewById(R.id.more_list);
        List<String> listed = new ArrayList<>();
        MoreFragment.MoreItem distraction = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MoreFragment.MoreItem item = (MoreFragment.MoreItem) list.getAdapter().getItem(i);
            listed.add(item.tag);
            if (item.tag.equals("DistractionSummaryFragment")) distraction = item;
        }
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("ProfileFragment", "HelpFragment", "SettingsFragment")));
        assertEquals(R.drawable.ic_menu_distraction, distraction.iconResId);
        // not enabled by the configuration: family groups, invite drivers, impact
        assertFalse(listed.toString(), listed.contains("FamilyDecisionFragment") || listed.contains("InviteDriversFragment")
                || listed.contains("ImpactActivity"));

        // the fetches the sign-in started are over
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                for (WorkInfo i : WorkManager.getInstance(app).getWorkInfosForUniqueWork("ConfigFetcher-once").get()) {
                    if (!i.getState().isFinished()) return false;
                }
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000));
        backend.setConfig("drive_detector_min_battery_level_to_start_drive", "37");
        shadowOf(app).clickMenuItem(R.id.menu_fetch_config);
        assertTrue(AppTestSupport.idleUntil(() -> app.getModel().getConfiguration().getMinBatteryLevelToStartTrip() == 37, 30000));

        int logsBefore = backend.logs.size();
        shadowOf(app).clickMenuItem(R.id.menu_upload_device_logs);
        assertTrue(AppTestSupport.idleUntil(() -> backend.logs.size() > logsBefore, 30000));
    }

    @Test
    public void impactDetectedOpensImpactScreen() throws Exception {
        backend.setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString(
                "{\"impact_detection\":{\"enabled\":true,\"retry_enabled\":true,\"menu_enabled\":true}}"));
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        opened.add(c);
        DwApp app = c.get();
        AppTestSupport.signIn("impact@help.test");
        SocialJobsTest.shown(app, "TabFragment");
        // the filter engine reports a phone impact while the app is in the background
        c.pause();
        ImpactManagerObservable.getInstance().onReceivePhoneOnlyImpact(new PhoneImpactData());
        Context ctx = ApplicationProvider.getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("impact notification", AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(ImpactReceiver.IMPACT_NOTIFICATION_ID) != null, 5000));
        Notification notice = shadowOf(nm).getNotification(ImpactReceiver.IMPACT_NOTIFICATION_ID);
        assertEquals(ImpactActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        // unanswered, the retry alarm re-shows it
        nm.cancelAll();
        ShadowAlarmManager.ScheduledAlarm retry = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (a.operation != null && ImpactReceiver.ACTION_RETRY_IMPACT_NOTIFICATION.equals(shadowOf(a.operation).getSavedIntent().getAction())) retry = a;
        }
        assertNotNull("retry alarm", retry);
        retry.operation.send();
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(ImpactReceiver.IMPACT_NOTIFICATION_ID) != null, 5000));

        // back in the app, the impact screen opens
        c.resume();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("impact screen started", started);
        assertEquals(ImpactActivity.class.getName(), started.getComponent().getClassName());
        ImpactActivity screen = Robolectric.buildActivity(ImpactActivity.class, started).setup().get();
        screen.findViewById(R.id.impact_ok_button).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(ImpactManager.getInstance(ctx).hasImpact());
        assertNull(shadowOf(nm).getNotification(ImpactReceiver.IMPACT_NOTIFICATION_ID));
    }

    @Test
    public void newVersionNotificationOpensStore() {
        DwApp app = start("version@help.test");
        BusProvider.bus.post(new ComparableVersion("99.2"));
        AppTestSupport.idleUntil(() -> false, 100);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(app.UPDATE_NOTIFICATION);
        assertNotNull("update notification", notice);
        assertTrue(shadowOf(notice).getContentText().toString().contains("99.2"));
        Intent store = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void safetyReminderShownOncePerDay() {
        backend.setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"safety_reminder\":{\"enabled\":true,"
                + "\"min_days_for_next_reminder\":1,\"window_start_time_local\":\"00:00\",\"window_end_time_local\":\"23:59:59.999\"}}"));
        DwApp app = start("safe@help.test");
        Fragment reminder = SocialJobsTest.shown(app, "SafetyReminderFragment");
        reminder.getView().findViewById(R.id.safetyReminderContinueButton).performClick();
        SocialJobsTest.shown(app, "TabFragment");

        // opened again from More it shows the server's reminder
        assertTrue(AppTestSupport.idleUntil(() -> MarketingMaterialsManager.get(app).resolve("SAFETY_REMINDERS") != null, 20000));
        SocialJobsTest.clickMoreItem(app, "SafetyReminderFragment");
        reminder = SocialJobsTest.shown(app, "SafetyReminderFragment");
        WebView web = reminder.getView().findViewById(R.id.safetyReminderWebView);
        assertEquals("Keep your eyes on the road.", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // the next launch the same day goes straight to the tabs
        grantPermissions();
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        opened.add(c);
        SocialJobsTest.shown(c.get(), "TabFragment");
        AppTestSupport.idleUntil(() -> false, 500);
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("SafetyReminderFragment"));
    }

    @Test
    public void appExperienceDialogAsksForRating() {
        backend.setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"enable_summaries\":\"true\",\"app_experience\":{\"min_days_registered\":0,"
                + "\"min_opens_two_weeks\":0,\"min_scored_trips_two_weeks\":0,\"min_two_week_score\":0}}"));
        DwApp app = start("rate@help.test");
        assertTrue(AppTestSupport.idleUntil(() -> app.getSupportFragmentManager().findFragmentByTag("AppExperienceDialog") != null, 20000));
        AlertDialog dialog = (AlertDialog) ((androidx.fragment.app.DialogFragment) app.getSupportFragmentManager()
                .findFragmentByTag("AppExperienceDialog")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String store = "market://details?id=" + app.getPackageName();
        assertTrue("store opened", AppTestSupport.idleUntil(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && store.equals(started.getDataString());
        }, 5000));
    }

    @Test
    public void openPageLinkShowsTheScreen() {
        start("link@help.test");
        grantPermissions();
        // a link to a page the app does not have leaves the tabs on screen
        DwApp app = launch("dwapp://open?page=nosuch");
        SocialJobsTest.shown(app, "TabFragment");
        AppTestSupport.idleUntil(() -> false, 500);
        assertEquals("TabFragment", app.mCurrentFragment.getTag());

        app = launch("dwapp://open?page=FAQ");
        SocialJobsTest.shown(app, "FaqFragment");
    }

    /** A link to a tab page: the launcher, still adding its tabs in the same onResume, shows them on that page. */
    @Test
    public void openPageLinkToATabShowsTheTabs() {
        start("tablink@help.test");
        grantPermissions();
        TabFragment tabs = (TabFragment) SocialJobsTest.shown(launch("dwapp://open?page=dashboard"), "TabFragment");
        assertTrue(tabs.getFragmentAtPosition(0) instanceof DashboardFragment);
    }

    /** A pushed notification with a target_view, tapped, opens the app on that screen. */
    @Test
    public void pushedNotificationOpensItsScreen() throws Exception {
        grantPermissions();
        start("push@help.test");
        Context ctx = ApplicationProvider.getApplicationContext();
        Robolectric.setupService(SdkPgPushMessageIntentService.class).onMessageReceived(new RemoteMessage.Builder("test@fcm")
                .setMessageId("m5").addData("target_view", "FAQ").addData("custom_text", "New answers").build());
        Notification n = null;
        for (Notification each : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("New answers".equals(String.valueOf(shadowOf(each).getContentText()))) n = each;
        }
        assertNotNull("no notification", n);
        n.contentIntent.send();
        Intent[] open = new Intent[1];
        assertTrue(AppTestSupport.idleUntil(() -> (open[0] = shadowOf((android.app.Application) ctx).getNextStartedActivity()) != null, 5000));
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class, open[0]).setup();
        opened.add(c);
        SocialJobsTest.shown(c.get(), "FaqFragment");
    }

    /** A phone on which the app has its permissions, so a new launch goes to the tabs. */
    private static void grantPermissions() {
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    private DwApp launch(String link) {
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        opened.add(c);
        return c.get();
    }

    private DwApp start(String email) {
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        opened.add(c);
        AppTestSupport.signIn(email);
        SocialJobsTest.shown(c.get(), "TabFragment");
        return c.get();
    }
}
