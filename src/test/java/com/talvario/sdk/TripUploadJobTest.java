package com.talvario.sdk;

import static com.talvario.sdk.TripRecordingJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backendstub.BackendStub;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.sdk.types.Delay;
import com.talvario.sdkplayground.AppTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trip-data upload (TickUploadWorker → S3 → notify_data_upload) and the results download (MobileMonitor). */
@RunWith(RobolectricTestRunner.class)
public class TripUploadJobTest {

    @Test
    public void tripDataUploadsToS3AndItsResultsComeBack() throws Exception {
        // the filter engine's files (native code, absent here): a closed tick file and the one it writes now
        File fil = app().getDir("fil", Context.MODE_PRIVATE);
        long t1 = System.currentTimeMillis() / 1000 - 600;
        Files.write(new File(fil, String.valueOf(t1)).toPath(), "{\"ticks\":[1,2,3]}".getBytes());
        Files.write(new File(fil, String.valueOf(t1 + 300)).toPath(), "{}".getBytes());
        // signing in runs SyncWorker, which schedules the upload
        TripRecordingJobsTest.signedInWithPermissions("upload@example.com");
        TickUploader uploader = TickUploader.get(app());

        BackendStub b = AppTestSupport.backend();
        BackendStub.User u = b.user("upload@example.com");
        assertTrue("drive not notified", AppTestSupport.idleUntil(() -> u.drives.containsKey(String.valueOf(t1)), 20000));
        String key = null;
        for (Map.Entry<String, byte[]> e : b.s3Objects().entrySet()) {
            if (e.getKey().startsWith("cmt-prod-mobile-uploads/") && e.getKey().endsWith("/" + t1 + ".bz2")) {
                key = e.getKey();
                assertEquals("BZ", new String(e.getValue(), 0, 2));
            }
        }
        assertNotNull("no S3 object " + b.s3Objects().keySet(), key);
        assertFalse(new File(uploader.uploadsDir, t1 + ".bz2").exists());
        assertFalse(new File(uploader.rawFilesDir, String.valueOf(t1)).exists());
        assertTrue("file being written was taken", new File(uploader.rawFilesDir, String.valueOf(t1 + 300)).exists());

        // the server's results for the drive, fetched with the trip list on a user's sync (TripListFragment.userRequestedSync)
        String userSecret = key.split("/")[1];
        b.putS3("cmt-prod-mobile-results", userSecret + "/" + t1 + ".gz", "results".getBytes());
        ((DwApplication) app()).getModel().getTripManager().pullTripList(Delay.NONE, null);
        File results = new File(app().getDir("results", 0), t1 + ".gz");
        assertTrue("results not downloaded", AppTestSupport.idleUntil(results::exists, 15000));
    }

    /** A tick file that fails all three compression attempts (no output directory) is kept for the next run. */
    @Test
    public void tickFileThatFailsToCompressIsKept() throws Exception {
        File fil = new File(app().getCacheDir(), "fil-kept");
        fil.mkdirs();
        Files.write(new File(fil, "1000").toPath(), "{\"ticks\":[1]}".getBytes());
        Files.write(new File(fil, "2000").toPath(), "{}".getBytes());
        FileCompressor compressor = new FileCompressor(BackendNotifier.getInstance(new DefaultCoreEnv(app())), fil,
                new File(app().getCacheDir(), "no-such-dir"), 0);
        compressor.compressPending();
        assertTrue(new File(fil, "1000").exists());
    }
}
