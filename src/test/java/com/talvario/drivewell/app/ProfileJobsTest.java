package com.talvario.drivewell.app;

import static com.talvario.drivewell.app.AccountJobsTest.click;
import static com.talvario.drivewell.app.AccountJobsTest.shown;
import static com.talvario.drivewell.app.AccountJobsTest.text;
import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import backendstub.BackendStub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.profileItems.BirthdayProfileItem;
import com.talvario.drivewell.app.profileItems.InternationalPhoneNumberProfileItem;
import com.talvario.drivewell.app.profileItems.ProfileItem;
import com.talvario.drivewell.cards.SelectDrivingPlanFragment;
import com.talvario.drivewell.widgets.input_phone_number.CountryPickerActivity;
import com.talvario.drivewell.widgets.ProfilePhotoHandler;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.Sp;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile, vehicles and driving plans, each from the launcher, signed in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void profileShowsTheFieldsAndTheEditedNameAndMobileOnceSaved() {
        BackendStub.User u = backend().addUser("pat@example.com", "6175550123", "Pat");
        u.profile.addProperty("last_name", "Lee");
        DwApp app = start("pat@example.com");
        ProfileFragment profile = openProfile(app, "Pat");
        assertEquals("Lee", text(profile.mProfileItems.get(1).profileValue));
        assertEquals("pat@example.com", text(profile.mProfileItems.get(2).profileValue));

        EditProfileFragment edit = openEditor(app, profile, 0);
        assertTrue(edit instanceof com.talvario.sdkplayground.EditProfileFragment);
        edit.selectedProfileItem.editText.setText("Patricia");
        click(edit.mButton.mLayout);
        assertTrue(idleUntil(() -> edit.mSuccessMessage.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Patricia", u.profile.get("first_name").getAsString());
        assertEquals("Lee", u.profile.get("last_name").getAsString());
        app.onBackPressed();
        assertTrue(idleUntil(() -> "Patricia".equals(text(profile.mProfileItems.get(0).profileValue)), 10000));
        EditProfileFragment mobile = openEditor(app, profile, 3);
        mobile.selectedProfileItem.editText.setText("6175550199");
        click(mobile.mButton.mLayout);
        assertTrue(idleUntil(() -> mobile.mSuccessMessage.getVisibility() == View.VISIBLE, 10000));
        app.onBackPressed();
        assertTrue(idleUntil(() -> "(617) 555-0199".equals(text(profile.mProfileItems.get(3).profileValue)), 10000));
    }

    /** East of UTC, the birthday row shows the server's day and writes that day back, however often it is loaded and saved. */
    @Test
    public void birthdayKeepsItsDayThroughLoadAndSave() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            backend().addUser("bo@example.com", null, "Bo").profile.addProperty("birth_date", "1990-05-10");
            DwApp app = start("bo@example.com");
            ProfileFragment profile = openProfile(app, "Bo");
            Profile p = app.mProfile;
            Date stored = p.birthDate;
            BirthdayProfileItem item = new BirthdayProfileItem(profile, R.string.profile_birthday, R.string.birthday_hint,
                    true, null, profile.mProfileRowsLayout, null, app);
            for (int i = 0; i < 2; i++) {
                item.set(p);
                assertEquals("1990-05-10", text(item.profileValue));
                item.setToProfile(p);
            }
            assertEquals(stored, p.birthDate);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A profile field with no value shows an empty row, not a placeholder text. */
    @Test
    public void profileRowOfAnEmptyFieldIsBlank() {
        backend().addUser("kim@example.com", "6175550125", "Kim");
        DwApp app = start("kim@example.com");
        ProfileFragment profile = openProfile(app, "Kim");
        assertEquals("", text(profile.mProfileItems.get(1).profileValue));
    }

    /** An empty first name, a malformed email and a too-short mobile number keep Save off; valid ones turn it on. */
    @Test
    public void profileEditorRefusesAnEmptyNameAMalformedEmailAndPhone() {
        backend().addUser("mia@example.com", "6175550124", "Mia");
        DwApp app = start("mia@example.com");
        ProfileFragment profile = openProfile(app, "Mia");
        String[][] cases = {{"0", "", "Mia"}, {"2", "mia@example", "mia@example.org"}, {"3", "617555", "6175550199"}};
        for (String[] c : cases) {
            EditProfileFragment edit = openEditor(app, profile, Integer.parseInt(c[0]));
            EditText field = edit.selectedProfileItem.editText;
            field.setText(c[1]);
            assertFalse(c[1], edit.mButton.mLayout.isEnabled());
            field.setText(c[2]);
            assertTrue(c[2], edit.mButton.mLayout.isEnabled());
            app.onBackPressed();
            idleUntil(() -> false, 200);
        }
        assertEquals("mia@example.com", backend().user("mia@example.com").profile.get("email").getAsString());
    }

    /** The international mobile row (a brand's isInternationalMobileEnabled) opens the country picker, a declared activity. */
    @Test
    public void internationalMobileOpensTheCountryPicker() {
        backend().addUser("ines@example.com", "6175550125", "Ines");
        DwApp app = start("ines@example.com");
        app.showFragment("ProfileFragment");
        ProfileFragment profile = shown(app, "ProfileFragment");
        new InternationalPhoneNumberProfileItem(profile, R.string.profile_mobile, R.string.mobile_hint, true, null,
                profile.mProfileRowsLayout, null, app);
        click(profile.mProfileRowsLayout.getChildAt(profile.mProfileRowsLayout.getChildCount() - 2).findViewById(R.id.profile_item));
        EditProfileFragment edit = shown(app, "EditProfileFragment");
        click(((InternationalPhoneNumberProfileItem) edit.selectedProfileItem).inputPhoneNumberView.mCountryView);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertNotNull(app.getPackageManager().resolveActivity(picker, 0));
        assertTrue(Robolectric.buildActivity(CountryPickerActivity.class, picker).setup().get().mAdapter.getCount() > 0);
    }

    /** A picture taken from the profile header is uploaded; the profile shows it from the URL the stand-in answered. */
    @Test
    public void profilePhotoIsUploadedAndShown() {
        backend().addUser("ola@example.com", null, "Ola");
        DwApp app = start("ola@example.com");
        shadowOf(app.getApplication()).grantPermissions(ProfilePhotoHandler.storagePermission());
        app.showFragment("ProfileFragment");
        ProfileFragment profile = shown(app, "ProfileFragment");
        click(profile.mHeader);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Picasso loads the answered URL; its dispatcher hands the result on after a delay on the clock, which runs on here
        assertTrue(idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            return profile.mProfilePic.getDrawable() != null;
        }, 20000));
    }

    /** Empty list, a nameless vehicle refused, a named one added, listed and opened in the detail screen. */
    @Test
    public void vehicleIsAddedListedAndShownInDetail() {
        BackendStub.User u = backend().addUser("vic@example.com", null, "Vic");
        DwApp app = start("vic@example.com");
        app.showFragment("VehiclesFragment");
        VehiclesFragment list = shown(app, "VehiclesFragment");
        assertTrue(idleUntil(() -> list.mListEmpty.getVisibility() == View.VISIBLE, 10000));

        click(list.mAddVehicleButton);
        com.talvario.sdkplayground.AddVehicleFragment add = shown(app, "AddVehicleFragment");
        add.mName.setText("  ");
        assertFalse(add.mButton.mLayout.isEnabled());
        add.mName.setText("Blue car");
        add.mMake.setText("Ford");
        add.mModel.setText("Focus");
        click(add.mButton.mLayout);
        assertTrue(idleUntil(() -> list.isResumed() && list.mAdapter.getCount() == 1, 10000));
        assertEquals("Ford", u.vehicles.get(0).get("make").getAsString());
        assertEquals(View.VISIBLE, list.mListView.getVisibility());

        View row = list.mAdapter.getView(0, null, list.mListView);
        assertEquals("Blue car", text(row.findViewById(R.id.item_vehicle_title)));
        row.performClick();
        com.talvario.sdkplayground.VehicleDetailFragment detail = shown(app, "VehicleDetailFragment");
        assertEquals("Ford", text(detail.mFragmentView.findViewById(R.id.make).findViewById(R.id.body)));
        assertEquals("Focus", text(detail.mFragmentView.findViewById(R.id.model).findViewById(R.id.body)));
    }

    /** The required nickname may not be emptied; a new one is saved with update_vehicle_v2. */
    @Test
    public void vehicleNicknameIsEdited() {
        BackendStub.User u = backend().addUser("eve@example.com", null, "Eve");
        DwApp app = start("eve@example.com");
        app.showFragment("VehiclesFragment");
        VehiclesFragment list = shown(app, "VehiclesFragment");
        click(list.mAddVehicleButton);
        com.talvario.sdkplayground.AddVehicleFragment add = shown(app, "AddVehicleFragment");
        add.mName.setText("Old name");
        click(add.mButton.mLayout);
        assertTrue(idleUntil(() -> list.isResumed() && list.mAdapter.getCount() == 1, 10000));

        Vehicle vehicle = list.mAdapter.getItem(0);
        app.showFragment(EditVehicleFragment.TAG, EditVehicleFragment.newInstance(vehicle, EditVehicleFragment.NICKNAME));
        EditVehicleFragment edit = shown(app, EditVehicleFragment.TAG);
        assertEquals("Old name", text(edit.mVehicleFieldTextView));
        edit.mVehicleFieldTextView.setText("");
        assertFalse(edit.mButton.mLayout.isEnabled());
        edit.mVehicleFieldTextView.setText("Weekend car");
        click(edit.mButton.mLayout);
        assertTrue(idleUntil(() -> "Weekend car".equals(u.vehicles.get(0).get("nickname").getAsString()), 10000));
        assertTrue(idleUntil(() -> !edit.isAdded(), 10000));
    }

    /** Only eligible plans are offered, smallest budget first; choosing one posts it as the user's plan. */
    @Test
    public void drivingPlanIsChosen() {
        backend().addUser("dan@example.com", null, "Dan");
        backend().putDocument("/api/v1/driving_plans/", JsonParser.parseString("{\"count\":3,\"next\":null,\"results\":["
                + "{\"id\":2,\"name\":\"Large\",\"distance_budget_km\":1500,\"eligible\":true},"
                + "{\"id\":3,\"name\":\"Closed\",\"distance_budget_km\":100,\"eligible\":false},"
                + "{\"id\":1,\"name\":\"Small\",\"distance_budget_km\":500,\"eligible\":true}]}"));
        DwApp app = start("dan@example.com");
        Sp.get().edit().remove(SelectDrivingPlanFragment.DRIVING_PLAN_CACHE_KEY).apply();
        app.showFragment(SelectDrivingPlanFragment.TAG, SelectDrivingPlanFragment.newInstance());
        SelectDrivingPlanFragment select = shown(app, SelectDrivingPlanFragment.TAG);
        assertTrue(idleUntil(() -> select.mAdapter != null, 10000));
        assertEquals(2, select.mAdapter.getItemCount());
        assertEquals("Small", select.mAdapter.getDrivinglans().get(0).name);

        RecyclerView plans = select.mFragmentView.findViewById(R.id.rv_plans);
        layout(app);
        click(plans.getChildAt(0).findViewById(R.id.item_plan_select));
        assertTrue(idleUntil(() -> backend().storedDocument("/api/v1/user_driving_plans/") != null, 10000));
        JsonObject chosen = backend().storedDocument("/api/v1/user_driving_plans/").getAsJsonObject();
        assertEquals(1, chosen.get("driving_plan").getAsInt());
        assertTrue(idleUntil(() -> Sp.get().getBoolean(SelectDrivingPlanFragment.DRIVING_PAN_EXIST_KEY, false), 5000));
    }

    static ActivityController<DwApp> controller;

    static DwApp start(String email) {
        backend();
        AppTestSupport.signIn(email);
        controller = Robolectric.buildActivity(DwApp.class).setup();
        idleUntil(() -> false, 300);
        return controller.get();
    }

    /** Closes the screen, so its fragments leave the bus as they do on a device. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Opens the profile and waits until its first row shows the user's first name. */
    static ProfileFragment openProfile(DwApp app, String firstName) {
        app.showFragment("ProfileFragment");
        ProfileFragment profile = shown(app, "ProfileFragment");
        assertTrue(idleUntil(() -> firstName.equals(text(profile.mProfileItems.get(0).profileValue)), 10000));
        return profile;
    }

    static EditProfileFragment openEditor(DwApp app, ProfileFragment profile, int index) {
        ProfileItem item = profile.mProfileItems.get(index);
        View row = profile.mProfileRowsLayout.getChildAt(2 * index).findViewById(R.id.profile_item);
        row.performClick();
        EditProfileFragment edit = shown(app, "EditProfileFragment");
        assertTrue(edit.selectedProfileItem == item);
        idleUntil(() -> edit.mProfile != null, 5000);
        return edit;
    }

    static void layout(DwApp app) {
        View root = app.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
