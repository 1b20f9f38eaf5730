package com.talvario.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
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
}
