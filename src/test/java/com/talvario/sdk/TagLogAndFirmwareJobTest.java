package com.talvario.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.sdkplayground.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;

import tagstub.TagStandIn;

/** Once connected, the app reads the tag's trip log to its end and installs the firmware the server offers. */
@RunWith(RobolectricTestRunner.class)
public class TagLogAndFirmwareJobTest {

    @Test
    public void tripLogIsReadAndNewFirmwareInstalled() {
        byte[] image = new byte[1234];
        new SecureRandom().nextBytes(image);
        JsonObject fw = JsonParser.parseString("{\"firmware_version\":{\"major\":1,\"minor\":1,\"beta\":0}}").getAsJsonObject();
        fw.addProperty("firmware_image", Base64.encodeToString(image, Base64.NO_WRAP));
        AppTestSupport.backend().tagFirmware = fw;
        TagStandIn tag = TagConnectionJobsTest.linkedTag("tag-logs@example.com", "C4:7C:8D:6A:00:21");
        TagConnectionJobsTest.scanned(tag, TagJobsTest.offer(tag));
        // the trip log comes over in CRC-checked chunks; the image goes to the tag, which checks each
        // group's CRC and the whole image's CRC before taking it
        assertTrue("trip log not read to its end", TagJobsTest.waitFor(() -> tag.tripLogSent == tag.tripLog.length, 40000));
        assertTrue("firmware not installed", TagJobsTest.waitFor(() -> tag.firmware != null, 40000));
        assertArrayEquals(image, tag.firmware);
    }
}
