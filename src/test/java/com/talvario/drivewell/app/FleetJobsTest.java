package com.talvario.drivewell.app;

import static com.talvario.drivewell.app.AccountJobsTest.click;
import static com.talvario.drivewell.app.AccountJobsTest.shown;
import static com.talvario.drivewell.app.ProfileJobsTest.start;
import static com.talvario.drivewell.app.AccountJobsTest.text;
import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;

import backendstub.BackendStub;

import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdkplayground.DwApp;
import com.talvario.sdkplayground.FleetVehicleDetailFragment;
import com.talvario.sdkplayground.FleetVehicleSearchFragment;
import com.talvario.sdkplayground.FleetVehiclesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fleet vehicle search, list and detail, from the launcher. A class of its own: the SDK keeps its
 * configuration (which holds the fleet flag) in a static made with the first test's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class FleetJobsTest {
    @After
    public void close() {
        new ProfileJobsTest().close();
    }

    /** A fleet user's search runs by vehicle_id and by registration, merged, each row titled by what it matched; rows open the fleet detail, as in the fleet list. */
    @Test
    public void fleetUserSearchesAndListsVehicles() {
        BackendStub.User u = backend().addUser("flo@example.com", null, "Flo");
        u.profile.addProperty("get_drive_recording_schedule", true);
        u.vehicles.add(JsonParser.parseString("{\"short_vehicle_id\":901,\"vehicle_id\":\"FL-100\",\"registration\":\"ABC1\",\"make\":\"Ford\"}").getAsJsonObject());
        u.vehicles.add(JsonParser.parseString("{\"short_vehicle_id\":902,\"vehicle_id\":\"V9\",\"registration\":\"XFL2\",\"make\":\"Fiat\"}").getAsJsonObject());
        u.vehicles.add(JsonParser.parseString("{\"short_vehicle_id\":903,\"vehicle_id\":\"Q1\",\"registration\":\"Q1\"}").getAsJsonObject());
        DwApp app = start("flo@example.com");
        assertTrue(app.getModel().getConfiguration().isFleetUser());
        app.showFragment(FleetVehicleSearchFragment.TAG, FleetVehicleSearchFragment.newInstance(false));
        FleetVehicleSearchFragment search = shown(app, FleetVehicleSearchFragment.TAG);
        search.inputValue.setText("");
        assertFalse(search.searchButton.isEnabled());
        search.inputValue.setText("fl");
        click(search.searchButton);
        assertTrue(idleUntil(() -> search.mListView.getVisibility() == View.VISIBLE, 10000));
        ListAdapter rows = search.mListView.getAdapter();
        assertEquals(2, rows.getCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) titles.add(text(rows.getView(i, null, search.mListView).findViewById(R.id.item_vehicle_title)));
        Collections.sort(titles);
        assertEquals("[FL-100, XFL2]", titles.toString());
        rows.getView(0, null, search.mListView).performClick();
        FleetVehicleDetailFragment detail = shown(app, "VehicleDetailFragment");
        assertEquals(((Vehicle) rows.getItem(0)).registration,
                text(detail.mFragmentView.findViewById(R.id.registration).findViewById(R.id.body)));

        app.onBackPressed();
        idleUntil(() -> false, 100);
        app.showFragment("FleetVehiclesFragment", FleetVehiclesFragment.newInstance(false));
        FleetVehiclesFragment list = shown(app, "FleetVehiclesFragment");
        assertTrue(idleUntil(() -> list.mAdapter.getCount() == 3, 10000));
        list.mAdapter.getView(2, null, list.mListView).performClick();
        detail = shown(app, "VehicleDetailFragment");
        assertEquals(903, detail.v.shortVehicleId);
    }
}
