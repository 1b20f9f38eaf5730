package com.talvario.drivewell.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonParser;
import com.talvario.drivewell.R;
import com.talvario.sdk.TagConnectionJobsTest;
import com.talvario.sdk.TagJobsTest;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdkplayground.AppTestSupport;
import com.talvario.sdkplayground.DwApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import tagstub.TagStandIn;

/** A tag user's screens: diagnostics of the tag the phone connected to, and the server's tag statement. */
@RunWith(RobolectricTestRunner.class)
public class TagScreensJobTest {

    @Test
    public void diagnosticsShowTheConnectedTagAndStatementTheServersText() {
        AppTestSupport.backend().setDocument("/mobile/v3/get_marketing_materials", JsonParser.parseString(
                "{\"sequence\":7,\"materials\":{\"TAG_STATEMENT\":{\"text\":\"<p>Tag terms</p>\"}}}"));
        TagStandIn tag = TagConnectionJobsTest.linkedTag("tag-screens@example.com", "C4:7C:8D:6A:00:41");
        TagConnectionJobsTest.scanned(tag, TagJobsTest.offer(tag));
        TagStatusManager status = TagStatusManager.get((android.content.Context) ApplicationProvider.getApplicationContext());
        assertTrue("not connected", TagJobsTest.waitFor(() -> status.getTagStatus() != null, 30000));
        // the user opens the app and goes to the vehicles screen's tag diagnostics
        DwApp app = Robolectric.buildActivity(DwApp.class).setup().get();
        SocialJobsTest.clickMoreItem(app, "VehiclesFragment");
        SocialJobsTest.shown(app, "VehiclesFragment").onOptionsItemSelected(new RoboMenuItem(R.id.menu_tag_diagnostics));
        ListView rows = SocialJobsTest.shown(app, TagDiagnosticsFragment.TAG).getView().findViewById(R.id.screen_list);
        assertEquals(1, rows.getAdapter().getCount());
        String row = rows.getAdapter().getItem(0).toString();
        assertTrue(row, row.startsWith("c4:7c:8d:6a:00:41 (connected)") && row.contains("trips 5"));
        // the tag statement shows the text the server sent
        app.onBackPressed();
        SocialJobsTest.clickMoreItem(app, "TagStatementFragment");
        WebView web = SocialJobsTest.shown(app, "TagStatementFragment").getView().findViewById(R.id.screen_web);
        assertEquals("<p>Tag terms</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
