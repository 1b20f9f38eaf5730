package com.talvario.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdkplayground.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendStub;

import java.security.SecureRandom;

import tagstub.TagStandIn;

/** A neighbour's tag met on the road: the server hands out no key, and the app leaves the tag alone. */
@RunWith(RobolectricTestRunner.class)
public class TagNotOwnedJobTest {

    @Test
    public void neighboursTagIsRefusedAndBlacklisted() {
        String mac = "C4:7C:8D:6A:00:51";
        BackendStub b = AppTestSupport.backend();
        JsonObject v = new JsonObject();
        v.addProperty("short_vehicle_id", 9951);
        v.addProperty("tag_mac_address", mac.toLowerCase());
        b.addUser("tag-next-door@example.com", null, "Neighbour").vehicles.add(v);
        TagConnectionJobsTest.linkedTag("tag-passer-by@example.com", "C4:7C:8D:6A:00:52");
        TagStandIn neighbours = new TagStandIn(mac);
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        neighbours.keyed(key);
        TagConnectionJobsTest.scanned(neighbours, TagJobsTest.offer(neighbours));
        TagDb db = TagDb.get(ApplicationProvider.getApplicationContext());
        assertTrue("not blacklisted", TagJobsTest.waitFor(() -> db.isTagBlacklisted(mac.toLowerCase()), 30000));
        assertFalse(neighbours.isAuthorized());
        assertTrue(b.tagConnections.isEmpty());
    }

    /** The config allows company 4242 only: a tag the server knows as company 0 is asked about and left alone. */
    @Test
    public void tagOfAnotherCompanyIsRefused() {
        String mac = "C4:7C:8D:6A:00:61";
        BackendStub b = AppTestSupport.backend();
        b.setConfig("tag_company_id_csv", "4242");
        b.addTag(mac, 0);
        TagStandIn tag = TagConnectionJobsTest.linkedTag("tag-other-company@example.com", mac);
        Configuration config = AppConfiguration.getConfiguration(ApplicationProvider.getApplicationContext());
        assertTrue(AppTestSupport.idleUntil(() -> config.getTagCompanyIds() != null, 15000));
        TagConnectionJobsTest.scanned(tag, TagJobsTest.offer(tag));
        TagDb db = TagDb.get(ApplicationProvider.getApplicationContext());
        assertTrue("server not asked", TagJobsTest.waitFor(() -> db.getCompanyId(mac.toLowerCase()) == 0, 30000));
        assertFalse("registered", TagJobsTest.waitFor(() -> !b.tagConnections.isEmpty(), 5000));
    }
}
