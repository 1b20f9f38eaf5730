/*
 * Downloads per-drive result files from an S3 bucket and tracks each one through the hash column
 * of the local trips table. refresh checks the config flag, lists the user's folder in the bucket
 * as a map of drive ID to ETag, and clears local hashes whose ETag changed. It then downloads
 * every listed trip row whose hash is null, storing the ETag and moving the file from the
 * downloads dir into the results dir. Rows with no remote object get the hash "MISSING". A thread
 * started by start3 removes finished pending files, results for drives with no trip state, and the
 * downloads dir. Every write to trips is made while holding dbLock.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResult;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.StringUtils;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MobileMonitor extends AbstractManager {

    /**
     * Code reads these by position: index 0 is drive_id and index 1 is hash.
     */
    public static final String[] tripColumns = new String[] {
            "drive_id",
            "hash"
    };

    /**
     * Held around each update of the trips table in this class; the queries here run without it.
     */
    public final Object dbLock;

    /**
     * Created lazily by the synchronized getters, so read these through getDownloadsDir and
     * getResultsDir rather than directly.
     */
    public File downloadsDir;
    public File resultsDir;

    /**
     * Reset to zero at the start of each downloadMissingResults and raised once per getObject that
     * returns metadata, even if storing the hash or moving the file then fails.
     */
    public int successCount;

    /**
     * Runs the three cleanups in order; an exception in one skips the rest until the next start3.
     * Emptying the downloads dir removes temporary UUID-named files that were never renamed into
     * results.
     */
    class CleanTripFilesTask implements Runnable {
        @Override
        public void run() {
            try {
                cleanPendingDrives();
                cleanExpiredDrives();
                FileUtils.cleanDir("S3Downloader", getDownloadsDir());
            } catch (Exception e) { CLog.e("S3Downloader", "CleanTripFilesThread", e); }
        }
    }

    public MobileMonitor(Model model, Object dbLock) {
        super(model);
        this.dbLock = dbLock;
    }

    private SQLiteDatabase getDatabase() {
        return TripDatabaseHelper.getInstance(getModel().getContext());
    }

    private synchronized File getDownloadsDir() {
        if (downloadsDir == null) {
            downloadsDir = getModel().getContext().getDir("downloads", Context.MODE_PRIVATE);
        }
        return downloadsDir;
    }

    private synchronized File getResultsDir() {
        if (resultsDir == null) {
            resultsDir = getModel().getContext().getDir("results", Context.MODE_PRIVATE);
        }
        return resultsDir;
    }

    /**
     * Cleanup runs on a new thread, so start3 returns without waiting for it.
     */
    @Override
    public void start3() {
        super.start3();
        new Thread(new CleanTripFilesTask()).start();
    }

    /**
     * Returns true only when downloads are enabled and at least one row needs a download;
     * getDrivesNeedingDownload signals both "none" and a query error with null.
     */
    public boolean canDownload() {
        return InternalConfiguration.get(model.getContext()).isS3DownloadEnabled() && getDrivesNeedingDownload() != null;
    }

    /**
     * Runs the whole download on the caller's thread. REMOTE is posted when downloads are
     * disabled, or when they finish while the user is still authenticated; after a logout nothing
     * is posted, but the status is still returned.
     */
    public NetworkResultStatus refresh() {
        if (!InternalConfiguration.get(model.getContext()).isS3DownloadEnabled()) {
            CLog.di("S3Downloader", "refresh", "S3 Downloads disabled", null);
            BusProvider.bus.post(TripListChange.REMOTE);
            return NetworkResultStatus.NO_ACTION;
        }
        NetworkResult results = downloadMissingResults();
        CLog.v("S3Downloader", "download result=" + results);

        if (model.isAuthenticated()) {
            BusProvider.bus.post(TripListChange.REMOTE);
        } else {
            CLog.w("S3Downloader", "User logged out while we were downloading", null);
        }
        return results.status;
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        CLog.v("S3Downloader", "onAuthStateChange " + change);
        // Only deregistration wipes the results dir; the downloads dir and the stored hashes are
        // left as they are.
        if (change == AuthStateChange.DEREGISTERED) {
            FileUtils.cleanDir("S3Downloader", getResultsDir());
        }
    }

    private void cleanPendingDrives() {
        CLog.v("S3Downloader", "cleanPendingDrives");
        Context context = model.getContext();

        File[] pendings = context.getDir("pending", Context.MODE_PRIVATE).listFiles();

        for (File pending : pendings) {
            // A pending file counts as finished when a file of exactly the same name is in the
            // results dir, e.g. pending "d42.gz" is deleted when results/d42.gz exists.
            File maybeComplete = new File(getResultsDir(), pending.getName());
            if (maybeComplete.exists()) {
                pending.delete();
            }
        }
    }

    private void cleanExpiredDrives() {
        CLog.v("S3Downloader", "cleanExpiredDrives");
        File[] results = getResultsDir().listFiles();

        for (File result : results) {
            // Names of eight characters or fewer are skipped without checks.
            if (result.getName().length() > 8) {
                // Splits on a literal dot, so "d123456.gz" gives the drive ID "d123456". The array
                // is empty only for names made of dots alone, because split drops trailing empty
                // strings.
                String[] parts = result.getName().split("[.]");
                if (parts.length == 0) {
                    CLog.w("S3Downloader", "cleanExpiredDrives: unexpected file " + result.getName(), null);
                } else {
                    // A result whose drive no longer has a trip state is treated as expired and
                    // deleted.
                    if (model.getTripManager().getTripState(parts[0]) == null) {
                        if (result.delete()) {
                            CLog.i("S3Downloader", null, "Deleted expired trip result " + result.getName(), null);
                        } else {
                            CLog.e("S3Downloader", "Error deleting expired trip result " + result.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieves the list of processed drives which do not have a hash.
     *
     * @return the drive IDs, or null if there are none
     */
    private List<String> getDrivesNeedingDownload() {
        // Stays null until the first row, so the caller cannot tell an empty result from a failed
        // query.
        List<String> missing = null;
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        try {
            // Rows set to "MISSING" have a non-null hash and are left out. Once the object appears
            // remotely, its ETag differs from "MISSING", so clearChangedHashes nulls the hash and
            // the row is picked up here again.
            String selection = "hide=0 and state=0 and tag_only=0 and hash is null";

            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            cursor = database.query("trips",
                    tripColumns, selection, selectionArgs, groupBy, having, orderBy, null);
            while (cursor.moveToNext()) {
                if (missing == null) {
                    missing = new ArrayList<>();
                }
                missing.add(cursor.getString(0)); // 0th column is drive_id
            }
        } catch (Exception e) {
            CLog.e("S3Downloader", "getProcessedDrivesNeedingDownload " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return missing;
    }

    private String getBucketName() {
        // The AWS token from config sits between fixed text, e.g. token "x" gives
        // "cmt-x-mobile-results".
        return new StringBuilder()
                .append("cmt-")
                .append(InternalConfiguration.get(model.getContext()).getAwsToken())
                .append("-mobile-results")
                .toString();
    }

    private NetworkResult downloadMissingResults() {

        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            CLog.e("S3Downloader", "No tokens");
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }

        // Builds session credentials from the cached tokens; getDirectoryListing clears that cache
        // on a client failure.
        AWSSessionCredentials credentials = new BasicSessionCredentials(tokens.accessKey, tokens.secretKey, tokens.sessionToken);

        AmazonS3Client client = new AmazonS3Client(credentials);
        client.setEndpoint(InternalConfiguration.get(model.getContext()).getS3endpoint());

        // The user secret is the key prefix in the bucket; objects live at
        // "<secret>/<driveId>.gz".
        String userId = ((SdkSecretsProvider) UserManager.get(model.getContext()).getSecretsProvider()).getUserSecret();
        if (userId == null) {
            CLog.w("S3Downloader", "Cannot uploadAndDeleteOneFile without valid userID", null);
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }

        // Holds the status of the most recent download attempt only. It stays NO_ACTION if no
        // missing drive was listed remotely.
        NetworkResultStatus status = NetworkResultStatus.NO_ACTION;
        int credentialFailures = 0;
        int networkFailures = 0;
        successCount = 0;

        Map<String, String> directoryListing = getDirectoryListing(userId, client);
        // Null means the listing threw an exception; an empty bucket gives an empty map and the
        // run continues.
        if (directoryListing == null) {
            CLog.v("S3Downloader", "No result from listing dir");
            return new NetworkResult(NetworkResultStatus.NETWORK_FAILURE, successCount, 0L);
        }
        CLog.v("S3Downloader", "results dir contains " + directoryListing.size() + " files");

        // clear local hashes that no longer match the remote ones so those drives are downloaded again
        clearChangedHashes(directoryListing);

        // Queried after clearChangedHashes, so drives whose hash was just cleared are included.
        List<String> missingDriveIds = getDrivesNeedingDownload();
        if (missingDriveIds == null) {
            CLog.v("S3Downloader", "No missing drives");
            return new NetworkResult(NetworkResultStatus.NO_ACTION, successCount, 0L);
        }
        // The order of download attempts varies from run to run.
        Collections.shuffle(missingDriveIds);
        MapDataReader mapDataReader = new MapDataReader(model.getContext());

        for (String driveId : missingDriveIds) {
            if (directoryListing.containsKey(driveId)) {
                status = downloadDrive(userId, driveId, client);
                if (status == NetworkResultStatus.CREDENTIALS_EXPIRED) {
                    credentialFailures += 1;
                }
                if (status == NetworkResultStatus.NETWORK_FAILURE) {
                    networkFailures += 1;
                }

                // The polyline is encoded after each attempt, whatever status the download
                // returned.
                model.getTripManager().encodeAndCachePolyline(driveId, mapDataReader, true);
            } else {
                // The trip has not arrived at the server yet so make it
                // possible to know when arrives
                setDriveHash(driveId, "MISSING");
            }
        }
        CLog.i("S3Downloader", null, "trips=" + missingDriveIds.size() + " success=" + successCount + " credFail=" + credentialFailures + " netFail=" + networkFailures, null);
        // The result becomes NETWORK_FAILURE only when the credential failures equal the number of
        // missing drives. For example, three drives with three credential failures give
        // NETWORK_FAILURE, while two of three keep the status of the last attempted drive.
        if (credentialFailures > 0 && credentialFailures == missingDriveIds.size()) {
            // every download failed on credentials
            status = NetworkResultStatus.NETWORK_FAILURE;
        }
        return new NetworkResult(status, successCount, 0L);
    }

    /**
     * Downloads to a UUID-named temporary file so a partial file never appears under a result
     * name. Returns CREDENTIALS_EXPIRED for S3 codes 400 and 403; NETWORK_FAILURE for other errors
     * or null metadata; LOCAL_FAILURE if storing the hash or moving the file fails; otherwise
     * SUCCESS.
     */
    private NetworkResultStatus downloadDrive(String userId, final String driveId, final AmazonS3Client client) {
        boolean okToProcess = false;
        String hash = null;
        String uuid = UUID.randomUUID().toString();
        File download = new File(getDownloadsDir(), uuid + ".gz");

        GetObjectRequest getObjectRequest;
        try {
            getObjectRequest = new GetObjectRequest(getBucketName(), userId + "/" + driveId + ".gz",
                    null);
            ObjectMetadata metadata = null;
            // getObject writes the object into the file and returns its metadata. The ETag is kept
            // as the hash and later compared with listing ETags.
            metadata = client.getObject(getObjectRequest, download);
            if (metadata != null) {
                okToProcess = true;
                hash = metadata.getETag();
                CLog.d("S3Downloader", "download OK " + driveId + " hash=" + StringUtils.getShortenedString(hash));
                successCount++;

            } else {
                CLog.d("S3Downloader", "Failed to getObject=" + driveId);
            }
        } catch (AmazonS3Exception e) {
            // AmazonS3Exception is caught before its superclasses AmazonServiceException and
            // AmazonClientException. Status codes other than 400 and 403 fall through to
            // NETWORK_FAILURE.
            int code = e.getStatusCode();
            CLog
                    .v("S3Downloader", "GetObjectRequest S3 driveId=" + driveId + " failed " +
                            " errorCode=" + e.getErrorCode() + " code=" + code + " error=" + e.getMessage() + " id=" + e.getExtendedRequestId());
            // Auth problem or missing token: logged out or expired
            if (code == 403 || code == 400) {
                return NetworkResultStatus.CREDENTIALS_EXPIRED;
            }
        } catch (AmazonServiceException e) {
            CLog.e("S3Downloader", "getObject service failure", e);
        } catch (AmazonClientException e) {
            CLog.w("S3Downloader", "getObject client failure " + e.getMessage(), null);
        } catch (Exception e) {
            CLog.e("S3Downloader", "getObject failure", e);
        }

        if (okToProcess) {
            // The hash is written before the file is moved into the results dir.
            NetworkResultStatus status = updateDriveHash(driveId, hash);
            if (status == NetworkResultStatus.SUCCESS) {
                // lock the results dir while moving the file into it
                synchronized (getResultsDir()) {
                    File actual = new File(getResultsDir(), driveId + ".gz");
                    // On failure the temporary file stays in the downloads dir until the next
                    // cleanup empties it.
                    if (!download.renameTo(actual)) {
                        CLog.e("S3Downloader", "Failed to move downloaded driveID=" + driveId);
                        return NetworkResultStatus.LOCAL_FAILURE;
                    }
                    return status;
                }
            }
            return status;
        } else {
            return NetworkResultStatus.NETWORK_FAILURE;
        }
    }

    /**
     * Stores the hash of the downloaded trip file for the given drive.
     */
    private NetworkResultStatus updateDriveHash(String driveId, String hash) {
        try {
            ContentValues values = new ContentValues();
            values.put("hash", hash);
            synchronized (dbLock) {
                getDatabase().update("trips",
                        values,
                        "drive_id = ?",
                        new String[] { driveId });
            }
            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e("S3Downloader", "Failed to insert/update file hash", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    /**
     * Clears any local hash values that don't match the values in the remote
     * directory listing (so we can redownload).
     */
    private void clearChangedHashes(Map<String, String> directoryListing) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            cursor = getDatabase().query("trips",
                    tripColumns, null, selectionArgs, groupBy, having, orderBy, null);
            while (cursor.moveToNext()) {
                String driveId = cursor.getString(0);
                String hash = cursor.getString(1);
                if (hash != null) {
                    if (directoryListing.containsKey(driveId)
                            && !hash.equals(directoryListing.get(driveId))) {
                        CLog.i("S3Downloader", null, "mobile results changed for " + driveId, null);
                        setDriveHash(driveId, null);
                    }
                }
            }
        } catch (Exception e) {
            CLog.e("S3Downloader", "nullOnHashMismatch " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Simply sets the hash for the given drive - it does not verify the
     * file actually exists.
     *
     * @param hash
     *            or null
     */
    private void setDriveHash(String driveId, String hash) {
        try {
            ContentValues values = new ContentValues();
            if (hash == null) {
                values.putNull("hash");
            } else {
                values.put("hash", hash);
            }
            synchronized (dbLock) {
                getDatabase().update("trips",
                        values,
                        "drive_id = ?",
                        new String[] { driveId });
            }
        } catch (Exception e) {
            CLog.e("S3Downloader", "Failed to update file hash: " + driveId + " hash=" + hash, e);
        }
    }

    /**
     * Follows isTruncated so that every page of the listing is added to one map. A client failure
     * that is not a service failure also clears the cached tokens, so the next run returns
     * CLIENT_ERROR until tokens are set again.
     */
    private Map<String, String> getDirectoryListing(String userId, AmazonS3Client client) {
        try {
            Map<String, String> results = new HashMap<>();

            String prefix = userId + "/";
            ObjectListing listing = client.listObjects(getBucketName(), prefix);
            addHashes(prefix, results, listing.getObjectSummaries());

            while (listing.isTruncated()) {
                listing = client.listNextBatchOfObjects(listing);
                addHashes(prefix, results, listing.getObjectSummaries());
            }
            return results;
        } catch (AmazonServiceException e) {
            CLog.e("S3Downloader", "getDirectoryListing service failure", e);
        } catch (AmazonClientException e) {
            CLog.w("S3Downloader", "getDirectoryListing client failure " + e.getMessage(), null);
            AwsTokens.set(null);
        } catch (Exception e) {
            CLog.e("S3Downloader", "getDirectoryListing", e);
        }
        return null;
    }

    /**
     * Strips the prefix and ".gz" to get the drive ID, e.g. key "u1/d42.gz" with prefix "u1/" maps
     * "d42" to its ETag. Keys without ".gz" are logged and skipped.
     */
    private void addHashes(String prefix, Map<String, String> results, List<S3ObjectSummary> summaries) {
        for (S3ObjectSummary summary:
                summaries) {
            String key = summary.getKey();
            String hash = summary.getETag();
            String filename = key.replace(prefix, "");
            if (filename.contains(".gz")) {
                results.put(filename.replace(".gz", ""), hash);
            } else {
                CLog.w("S3Downloader", "addHashes: unexpected file " + filename, null);
            }
        }
    }

}
