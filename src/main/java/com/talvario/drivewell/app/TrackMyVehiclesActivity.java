package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvario.drivewell.R;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's vehicles with the last time their tag was seen.
 */
public class TrackMyVehiclesActivity extends AppModelActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_list);
        setTitle(R.string.track_vehicles_title);
        ListView list = findViewById(R.id.screen_list);
        list.setEmptyView(findViewById(R.id.screen_list_empty));
        getModel().getVehicleTagsManager().pullVehicles(Delay.NONE, vehicles -> runOnUiThread(() -> showVehicles(list, vehicles)));
    }

    public void showVehicles(ListView list, Vehicles vehicles) {
        if (isFinishing() || vehicles == null || vehicles.vehicles == null) {
            return;
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        List<String> rows = new ArrayList<>();
        for (Vehicle v : vehicles.vehicles) {
            TagSummary tag = v.tagMacAddress != null ? TagStatusManager.get(this).getTagSummary(v.tagMacAddress) : null;
            String seen = tag != null && tag.lastConnectionTs > 0 ? format.format(new Date(tag.lastConnectionTs))
                    : getString(R.string.track_vehicles_not_seen);
            rows.add(getString(R.string.track_vehicles_row, v.nickname != null ? v.nickname : v.make, seen));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
