package com.talvario.drivewell.app;

import static com.talvario.sdkplayground.AppTestSupport.backend;
import static com.talvario.sdkplayground.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonParser;
import com.talvario.drivewell.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The empty trip list (a class of its own: the trips table outlives a test in the JVM). */
@RunWith(RobolectricTestRunner.class)
public class TripListEmptyJobTest {
    final TripJobsTest base = new TripJobsTest();

    @After
    public void close() {
        base.close();
    }

    /** With no drives the list shows its empty view; a refresh brings a drive the server has since got. */
    @Test
    public void emptyListFillsOnRefresh() {
        TripListFragment list = TripJobsTest.list(base.start("empty@example.com", 0));
        assertEquals(0, list.mListView.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.mFragmentView.findViewById(R.id.screen_trip_list_empty).getVisibility());
        String id = backend().addDrive("empty@example.com", JsonParser.parseString(TripJobsTest.DRIVE).getAsJsonObject()).get("drive_id").getAsString();
        list.userRequestedSync();
        assertTrue(idleUntil(() -> TripJobsTest.position(list.mListView.getAdapter(), id) == 0, 10000));
        assertEquals(View.GONE, list.mFragmentView.findViewById(R.id.screen_trip_list_empty).getVisibility());
    }
}
