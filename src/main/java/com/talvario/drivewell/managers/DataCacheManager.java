/*
 * Stores JSON strings as files in one folder under the app cache directory and reads them back,
 * usually through one lazily created shared instance. Reads and writes hold the same class-wide
 * lock, so in this process a file is never read while it is being written. A missing or unreadable
 * file reads back as an empty string, and clearData deletes every file in the folder.
 */
package com.talvario.drivewell.managers;

import android.content.Context;
import android.util.Log;

import com.talvario.sdk.CLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stores JSON data as files in a folder of the app's cache directory.
 */
public class DataCacheManager {
    public static final String TAG = "DataCacheManager";
    public static final String folderName = "CmtCache";
    public static final String MILEAGE_API_FILE_NAME = "mileage_data.json";
    public final File baseDirectory;

    public static DataCacheManager mDataCacheInstance = null;

    /**
     * Only the first caller's context sets the cache folder; contexts passed on later calls are
     * ignored.
     */
    public static DataCacheManager getDataCacheManagerInstance(Context context) {
        if (mDataCacheInstance == null) {
            mDataCacheInstance = new DataCacheManager(context);
        }
        return mDataCacheInstance;
    }

    public DataCacheManager(Context context) {
        baseDirectory = new File(context.getCacheDir(), folderName);
        // A failed mkdirs is only logged, so later reads return "" through FileNotFoundException
        // and saves return false.
        if (!baseDirectory.exists() && !baseDirectory.mkdirs()) {
            CLog.e(TAG, "Unable to create Cache Folder");
        }
    }

    public void clearData() {
        File[] fileList = baseDirectory.listFiles();
        // listFiles gives null when the folder is missing or can't be listed, so nothing is
        // deleted then.
        if (fileList != null && fileList.length > 0) {
            for (File fileToDelete : fileList) {
                fileToDelete.delete();
            }
        }
    }

    /**
     * @param fileName name of the file in the cache folder
     * @return the file's contents, or an empty string if it can't be read
     */
    public String readJsonData(String fileName) {
        String jsonData = "";
        try {
            synchronized (DataCacheManager.class) {
                StringBuilder jsonBuilder = new StringBuilder();
                try (FileInputStream inputStream = new FileInputStream(new File(baseDirectory + "/" + fileName))) {
                    try (InputStreamReader streamReader = new InputStreamReader(inputStream);
                         BufferedReader bufferedReader = new BufferedReader(streamReader)) {

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine drops line breaks, so a multi-line file comes back as one
                            // line, which JSON parsing still accepts.
                            jsonBuilder.append(line);
                        }
                    }
                }
                jsonData = jsonBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            // nothing cached yet
        } catch (IOException e) {
            // The assignment of the read text is skipped on any error, so the caller gets the
            // empty string.
            CLog.e(TAG, Log.getStackTraceString(e));
        }
        return jsonData;
    }

    /**
     * @return true if writing the json data to a file is successful else return false.
     */
    public boolean saveJsonData(String jsonData, String fileName)  {
        synchronized (DataCacheManager.class) {
            try {
                File jsonFile = new File(baseDirectory + "/" + fileName);
                // FileOutputStream replaces any existing file, so each save overwrites the whole
                // file.
                try (FileOutputStream stream = new FileOutputStream(jsonFile)) {
                    // getBytes uses the platform's default charset.
                    stream.write(jsonData.getBytes());
                    stream.flush();
                }
                return true;
            } catch (IOException e) {
                CLog.e(TAG, Log.getStackTraceString(e));
                return false;
            }
        }
    }
}
