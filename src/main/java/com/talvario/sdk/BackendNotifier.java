/*
 * Tracks datasets and their drive ids in the "datasets" table of the DriveDb database, and keeps
 * that table matched to the files in the private "fil" and "uploads" directories. addDataset
 * inserts rows stamped with Clock.now(), and getLastDatasetId reads the newest of them.
 * mergeDatasets renames rows after their files are grouped, and syncDatasetsTable removes rows
 * whose files are gone. Every table access runs under the instance lock, so callers of the shared
 * instance from getInstance are serialized. notifyBackend forwards to the app-server request.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.util.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the datasets table in sync with the filter-engine and upload files, and notifies the app server.
 */
public class BackendNotifier {
    /**
     * Query projection. The code reads index 0 as dataset and index 1 as drive_id, so the order
     * matters.
     */
    public static final String[] columns = {"dataset", "drive_id", "is_sent", "ts"};

    public static BackendNotifier instance;
    public final Context appContext;
    public final File uploadsDir;
    public final File filDir;

    /**
     * The first caller's context fixes the instance, and the env passed on later calls is ignored.
     */
    public static synchronized BackendNotifier getInstance(CoreEnv env) {
        if (instance == null) instance = new BackendNotifier(env.getContext());
        return instance;
    }

    public BackendNotifier(Context context) {
        filDir = context.getDir("fil", Context.MODE_PRIVATE);
        uploadsDir = context.getDir("uploads", Context.MODE_PRIVATE);
        DriveDb.get(context);
        appContext = context.getApplicationContext();
    }

    /**
     * Sends the data-upload notification through AppServerNotifyDataUploadTask. Returns false when
     * the status is SUCCESS and true for any other status.
     */
    private boolean notifyAppServer() {
        AppServerNotifyDataUploadTask req = new AppServerNotifyDataUploadTask(appContext);
        NetworkResultStatus status = req.makeRequest();
        boolean happy = status == NetworkResultStatus.SUCCESS;
        if (happy)
            CLog.i("TickBackendNotifier", null, "notifyBackendViaAppServer success", null);
        return !happy;
    }

    public synchronized String getLastDatasetId() {
        Cursor c = null;
        String s = null;
        try {
            // Orders by ts descending and limits the result to one row to get the most recently
            // added dataset. The result is null when the table is empty or the query throws.
            c = getDatabase().query("datasets", columns, null, null, null, null, "ts desc", "1");
            if (c.getCount() != 0) {
                c.moveToNext();
                String dataset = c.getString(0);
                s = dataset;
                CLog.di("TickBackendNotifier", "getLastDriveDataset", "driveId=" + StringUtils.getShortenedString(dataset), null);
            } else {
                CLog.di("TickBackendNotifier", "getLastDriveDataset", "no trips", null);
                s = null;
            }
        } catch (Exception exception) {
            s = null;
            CLog.e("TickBackendNotifier", "getLastDriveDataset", exception);
        } finally {
            if (c != null)
                c.close();
        }
        return s;
    }

    /**
     * Deletes dataset records that have no matching file in the filter-engine or upload directories.
     */
    public void syncDatasetsTable() {
        // Filenames are collected before the lock is taken, so directory listing does not hold up
        // the other synchronized table methods.
        Set<String> files = new HashSet<>();
        addFilenames(files, filDir.listFiles(), "raw");
        addFilenames(files, uploadsDir.listFiles(), "upload");

        boolean deleteTripAfterUpload = InternalConfiguration.get(appContext).isDeleteTripAfterUpload();

        synchronized (this) {
            Cursor c = null;
            try {
                c = getDatabase().query("datasets", columns, null, null, null, null, null);
                while (c.moveToNext()) {
                    String dataset = c.getString(0);
                    String driveId = c.getString(1);

                    // A row is kept if its dataset equals the stem of any file in either
                    // directory. For example, row "12345" survives while fil holds "12345" or
                    // uploads holds "12345.bz2".
                    if (!files.contains(dataset)) {
                        int rowsAffected = getDatabase().delete("datasets", "dataset = ?", new String[]{dataset});
                        CLog.i("TickBackendNotifier", null, "Deleted row, dataset=" + dataset + " driveId=" + driveId + " rows=" + rowsAffected, null);

                        // With delete-after-upload configured, the drive record keyed by this
                        // row's drive_id is also removed from DriveDb.
                        if (deleteTripAfterUpload)
                            DriveDb.get(appContext).delete(driveId);
                    } else {
                        CLog.v("TickBackendNotifier", "Keeping row, dataset=" + dataset + " driveId=" + driveId);
                    }
                }
            } catch (Exception e) {
                CLog.e("TickBackendNotifier", "syncDatasetsTable", e);
            } finally {
                if (c != null) c.close();
            }
        }
    }

    private void addFilenames(Set<String> files, File[] toAdd, String tag) {
        for (File file : toAdd) {
            String dataset = file.getName();
            if (dataset.contains(".")) {
                // Only the part before the first dot is kept, so "12345.bz2" becomes "12345". A
                // name made only of dots splits to zero tokens and is added whole.
                String tokens[] = dataset.split("[.]");
                if (tokens.length > 0)
                    dataset = tokens[0];
            }
            CLog.v("TickBackendNotifier", "addFilenames " + tag + " " + dataset + " name=" + file.getName());
            files.add(dataset);
        }
    }

    /**
     * Records a dataset and its drive id in the datasets table.
     */
    public void addDataset(String dataset, String tripId) {
        CLog.i("TickBackendNotifier", null, "addDataset: inserting " + dataset + " " + tripId, null);
        // If either argument is null, nothing is inserted apart from the log line. Insert failures
        // are logged, not thrown.
        if (dataset == null || tripId == null)
            return;
        try {
            ContentValues row = new ContentValues();
            row.put("dataset", dataset);
            row.put("drive_id", tripId);
            row.put("ts", Clock.now());
            synchronized (this) {
                getDatabase().insert("datasets", null, row);
            }
        } catch (Exception e) {
            CLog.e("TickBackendNotifier", "addDataset", e);
        }
    }

    /**
     * Returns notifyAppServer's result unchanged, so it is true when the notification did not
     * succeed. isFileUploadSuccess does not change the request.
     */
    public boolean notifyBackend(boolean isFileUploadSuccess) {
        return notifyAppServer();
    }

    private SQLiteDatabase getDatabase() {
        return DriveDb.get(appContext).getDb();
    }

    /**
     * Renames each row whose dataset equals a key to the mapped value, so files packed into one
     * archive point at that archive's name. A key with no row changes nothing, and a key mapped to
     * itself leaves its row as it was.
     */
    public synchronized void mergeDatasets(Map<String, String> mergeMap) {
        for (Map.Entry<String, String> entry : mergeMap.entrySet()) {
            CLog.d("TickBackendNotifier", "merge " + entry.getKey() + "->" + entry.getValue());
            ContentValues row = new ContentValues();
            row.put("dataset", entry.getValue());
            getDatabase().update("datasets", row, "dataset = ?", new String[]{entry.getKey()});
        }
    }
}
