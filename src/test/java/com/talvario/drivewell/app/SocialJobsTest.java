package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import backendstub.BackendStub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Family, invitations, help and contact, signed in from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    private BackendStub backend;
    private final List<ActivityController<DwApp>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        backend = AppTestSupport.backend();
        // process-wide singletons of the previous test's application
        GroupManager.sInstance = null;
        MarketingMaterialsManager.sInstance = null;
        MoreFragment.mNoOtherDriverInPolicy = null;
    }

    /** Ends the activities as Android would, so they leave the process-wide event bus. */
    @After
    public void tearDown() {
        for (ActivityController<DwApp> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void familyCreateManageAndViewMember() {
        backend.setDocument("/mobile/v3/get_user_mobile_config", JsonParser.parseString("{\"group_sharing\":\"true\"}"));
        DwApp app = start("fam1@family.test");
        clickMoreItem(app, "FamilyDecisionFragment");
        Fragment decision = shown(app, "FamilyDecisionFragment");
        decision.getView().findViewById(R.id.but_create_family).performClick();
        Fragment manage = shown(app, "FamilyManagementFragment");
        TextView code = manage.getView().findViewById(R.id.screen_family_code);
        assertTrue(AppTestSupport.idleUntil(() -> code.getText().length() > 0, 10000));
        String joinCode = null;
        for (JsonObject g : backend.groups()) {
            if (code.getText().toString().contains(g.get("join_code").getAsString())) joinCode = g.get("join_code").getAsString();
        }
        assertNotNull("the family shown is the one the server made", joinCode);

        // the member list opens a member's profile
        ListView members = manage.getView().findViewById(R.id.screen_list);
        assertTrue(AppTestSupport.idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1, 10000));
        members.performItemClick(null, 0, 0);
        Fragment profile = shown(app, "FamilyMemberProfileFragment");
        TextView email = profile.getView().findViewById(R.id.screen_member_email);
        assertTrue(AppTestSupport.idleUntil(() -> "fam1@family.test".contentEquals(email.getText()), 10000));

        // with a family, creating another is refused
        app.showFragment("FamilyDecisionFragment");
        shown(app, "FamilyDecisionFragment").getView().findViewById(R.id.but_create_family).performClick();
        assertDialog(R.string.family_create_join_multiple_group_error);
    }

    @Test
    public void familyJoinByCode() {
        backend.addUser("lee@family.test", null, "Lee");
        String joinCode = backend.createFamily("lee@family.test");
        DwApp app = start("fam2@family.test");
        app.showFragment("FamilyDecisionFragment");
        shown(app, "FamilyDecisionFragment").getView().findViewById(R.id.but_join_group).performClick();
        Fragment join = shown(app, "FamilyJoinByCodeFragment");
        EditText code = join.getView().findViewById(R.id.screen_family_join_code);

        code.setText("NOSUCH");
        join.getView().findViewById(R.id.screen_family_join_button).performClick();
        assertDialog(R.string.family_error_cannot_join_family);

        code.setText(joinCode);
        join.getView().findViewById(R.id.screen_family_join_button).performClick();
        ListView members = shown(app, "FamilyManagementFragment").getView().findViewById(R.id.screen_list);
        assertTrue(AppTestSupport.idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2, 10000));
    }

    @Test
    public void inviteDriversOnThePolicy() {
        BackendStub.User holder = backend.addUser("holder@policy.test", "6175550140", "Holder");
        BackendStub.User sam = backend.addPolicyDriver("Sam", "Spouse", null);
        backend.addPolicy(holder, sam, backend.addPolicyDriver("Alex", "Teen", null));
        // a device with an SMS app
        ComponentName smsApp = new ComponentName("sms.app", "sms.app.Compose");
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        ShadowPackageManager pm = shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        pm.addActivityIfNotPresent(smsApp);
        pm.addIntentFilterForActivity(smsApp, smsto);

        DwApp app = start("holder@policy.test", "InviteDriversFragment");
        Fragment invite = shown(app, "InviteDriversFragment");
        ViewGroup fields = invite.getView().findViewById(R.id.invitation_layout);
        assertEquals(2, fields.getChildCount());
        EditText samMobile = fields.getChildAt(0).findViewById(R.id.mobile_field);
        EditText alexMobile = fields.getChildAt(1).findViewById(R.id.mobile_field);
        View cont = invite.getView().findViewById(R.id.continue_button);

        samMobile.setText("6175550199");
        alexMobile.setText("555");
        assertTrue(AppTestSupport.idleUntil(cont::isEnabled, 5000));
        cont.performClick();
        assertDialog(R.string.error_invalid_number);

        alexMobile.setText("");
        cont.performClick();
        Intent started = null;
        for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; ) {
            AppTestSupport.idleUntil(() -> false, 100);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("SMS app opened", started);
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("smsto:" + samMobile.getText().toString().trim() + ";", started.getDataString());
        assertEquals(app.getString(R.string.invitation_text_message), started.getStringExtra("sms_body"));
        assertTrue(sam.profile.toString(), sam.profile.get("mobile").getAsString().replaceAll("[^0-9]", "").endsWith("6175550199"));
    }

    @Test
    public void inviteFriendAndAcceptInviteLink() {
        DwApp app = start("friend@invite.test");
        clickMoreItem(app, "InviteFriendsFragment");
        Fragment invite = shown(app, "InviteFriendsFragment");
        ((EditText) invite.getView().findViewById(R.id.screen_invite_name)).setText("Pat");
        ((EditText) invite.getView().findViewById(R.id.screen_invite_contact)).setText("6175550177");
        int before = backend.invitations.size();
        invite.getView().findViewById(R.id.screen_invite_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> backend.invitations.size() > before, 10000));
        String inviteCode = backend.invitations.get(backend.invitations.size() - 1).get("invite_code").getAsString();
        Intent sms = null;
        for (long end = System.currentTimeMillis() + 10000; sms == null && System.currentTimeMillis() < end; ) {
            AppTestSupport.idleUntil(() -> false, 100);
            sms = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        }
        assertNotNull("SMS app opened with the server's text", sms);
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(inviteCode));

        // a friend's invitation link opens the app, which accepts it
        backend.addUser("inviter@invite.test", null, "Ivy");
        String code = backend.inviteCode("inviter@invite.test");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_scheme) + "://"
                + app.getString(R.string.deep_link_accept_invite) + "?invite_code=" + code));
        opened.add(Robolectric.buildActivity(DwApp.class, link).setup());
        String inviter = backend.user("inviter@invite.test").userId;
        assertTrue(AppTestSupport.idleUntil(() -> backend.user("friend@invite.test").friends.contains(inviter), 10000));
    }

    // ---- helpers ----

    private DwApp start(String email) {
        return start(email, "TabFragment");
    }

    private DwApp start(String email, String firstScreen) {
        if (backend.user(email) == null) backend.addUser(email, null, "Test");
        ActivityController<DwApp> c = Robolectric.buildActivity(DwApp.class).setup();
        opened.add(c);
        DwApp app = c.get();
        AppTestSupport.signIn(email);
        shown(app, firstScreen);
        return app;
    }

    static Fragment shown(DwApp app, String tag) {
        Supplier<Fragment> f = () -> app.getSupportFragmentManager().findFragmentByTag(tag);
        if (!AppTestSupport.idleUntil(() -> f.get() != null && f.get().isResumed() && f.get().getView() != null, 10000)) {
            StringBuilder screens = new StringBuilder();
            for (Fragment s : app.getSupportFragmentManager().getFragments()) screens.append(' ').append(s.getTag());
            fail(tag + " not shown; shown:" + screens);
        }
        return f.get();
    }

    static void clickMoreItem(DwApp app, String tag) {
        TabFragment tabs = (TabFragment) shown(app, "TabFragment");
        tabs.selectTab(2);
        AppTestSupport.idleUntil(() -> tabs.getFragmentAtPosition(2) != null && tabs.getFragmentAtPosition(2).getView() != null, 5000);
        ListView list = tabs.getFragmentAtPosition(2).getView().findViewById(R.id.more_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (tag.equals(((MoreFragment.MoreItem) adapter.getItem(i)).tag)) {
                adapter.getView(i, null, list).performClick();
                return;
            }
        }
        fail("More lists no " + tag);
    }

    static void assertDialog(int messageResId) {
        String want = ApplicationProvider.getApplicationContext().getString(messageResId);
        boolean seen = AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && want.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()), 10000);
        assertTrue("dialog: " + want, seen);
        ShadowDialog.getLatestDialog().dismiss();
    }
}
