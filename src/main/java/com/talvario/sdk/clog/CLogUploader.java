/*
 * Posts queued log files from a private upload directory to a remote logging endpoint, one HTTP
 * request per file. uploadWaitingLogs builds the HTTP client and request builder, walks the
 * matching files through uploadFile, then discards both; uploadFile throws if called outside that
 * window. Each sent or server-rejected file is deleted, so the directory itself is the work queue
 * and any leftover file means more work.
 */
package com.talvario.sdk.clog;

import android.content.Context;

import app.text.TextHelper;

import com.talvario.sdk.CLog;
import com.talvario.sdk.CoreEnv;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.TrustKitManager;
import com.talvario.sdk.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CLogUploader {
    public final CoreEnv env;
    public final File uploadDir;
    public final String baseUrl;

    public PassThruRequester.CmtRequestBuilder requestBuilder;
    public OkHttpClient httpClient;

    /**
     * Uses a private app directory named logs-upload and a base URL read from SDK preferences.
     */
    public CLogUploader(CoreEnv env) {
        this(env,
                env.getContext().getDir("logs-upload", Context.MODE_PRIVATE),
                readBaseUrl(env));
    }

    /**
     * Falls back to a built-in default URL when the preference key is absent; the exception covers
     * a null result.
     */
    public static String readBaseUrl(CoreEnv env) {
        String baseUrl = env.getSp().getString("remote_logging_base_url", "https://mobile-log.example");
        if (baseUrl == null) {
            throw new IllegalStateException("No value for remote_logging_base_url");
        } else {
            return baseUrl;
        }
    }

    public CLogUploader(CoreEnv env, File uploadDir, String baseUrl) {
        this.env = env;
        this.uploadDir = uploadDir;
        this.baseUrl = baseUrl;
    }

    /** Uploads files until we're finished or we encounter a problem.
     *
     * @return true if queued work remains, false if the work queue is empty.
     */
    public boolean uploadWaitingLogs() {
        // Without an API key no request is attempted and false is returned, so the worker reports
        // the queue as done even though files remain.
        String apiKey = env.getConfiguration().getApiKey();
        if (apiKey == null) {
            CLog.e("CLogUploader", "Cannot upload logs without API Key");
            return false;
        }

        FileUtils.dumpDirList("CLogUploader", uploadDir, "log-upload");
        File[] files =  uploadDir.listFiles((dir1, name) -> name.endsWith(CLogConstants.LOG_FILENAME_EXTENSION));

        // listFiles returns null if the directory is missing or cannot be read; that and an empty
        // listing both mean nothing to do.
        if (files == null || files.length == 0) {
            CLog.i("CLogUploader", null, "uploadWaitingLogs: no files to upload", null);
            return false;
        }

        int fileNum = files.length;
        initHttpClient();

        int sentFiles = 0;
        // Stops at the first file uploadFile reports as unsent, leaving it and later files in
        // place; with three files and a failure on the second, one is sent and the log shows 1/3.
        for(File file : files) {
            if (!uploadFile(file)) {
                CLog.d("CLogUploader", "Done shipping for now");
                break;
            }

            sentFiles += 1;
        }
        CLog.i("CLogUploader", null, "uploadWaitingLogs " + sentFiles + "/" + fileNum, null);

        resetClients();

        // Re-lists the directory, so files added during the upload also count as remaining work;
        // in the example above two files remain and true is returned.
        File[] newFiles = uploadDir.listFiles((dir1, name) -> name.endsWith(CLogConstants.LOG_FILENAME_EXTENSION));
        if (newFiles != null && newFiles.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns 0 when the directory cannot be listed and -1 if listing throws, so a negative value
     * means the count is unknown.
     */
    public int getPendingFileCount() {
        try {
            File[] files = uploadDir.listFiles((dir1, name) -> name.endsWith(CLogConstants.LOG_FILENAME_EXTENSION));
            if (files == null) {
                return 0;
            } else {
                return files.length;
            }
        } catch (Exception e) {
            CLog.e("CLogUploader", "getPendingFileCount", e);
            return -1;
        }
    }

    public boolean uploadFile(File file) {
        // The file name minus the extension becomes the timestamp parameter; replace removes every
        // occurrence, not just a trailing one.
        final String timestamp = file.getName().replace(CLogConstants.LOG_FILENAME_EXTENSION, "");
        final Map<String, String> timestampMap = new HashMap<>();
        timestampMap.put("prefix", "clog");
        timestampMap.put("timestamp", timestamp);

        if (requestBuilder == null) throw new IllegalStateException("CmtRequestBuilder not initialized");
        if (httpClient == null) throw new IllegalStateException("OkHttpClient not initialized");

        Request.Builder builder = requestBuilder.getRequestBuilder("VTrack/log", timestampMap, null);
        // The file bytes are posted as they are, with this header declaring them bzip2-encoded.
        builder.addHeader("Content-Encoding", "bzip2");

        RequestBody body = RequestBody.create(file, PassThruRequester.TEXT_MEDIA_TYPE);
        builder.post(body);
        Request request = builder.build();
        TextHelper.logVerboseObject("attempting POST to ", request, "CLogUploader");

        Response response = null;
        try
        {
            // close the response to release the connection
            response = httpClient.newCall(request).execute();
            // Success and 4xx responses both end in deletion and a true result, so a rejected file
            // is dropped rather than retried; other failure codes keep the file and stop the
            // batch.
            if (response.isSuccessful()) {
                CLog.d("CLogUploader", "Sent and now deleting " + file.getName());
            } else {
                int code = response.code();
                if (code >= 400 && code < 500) {
                    CLog.w("CLogUploader", "Server rejected " + file.getName() + " code=" + code, null);
                } else {
                    CLog.i("CLogUploader", null, "Failed sending " + file.getName() + " code="+code, null);
                    return false;
                }
            }

            file.delete();

            return true;

        } catch (IOException e) {
            // A network error keeps the file and falls through to return false, ending the batch.
            CLog.w("CLogUploader", "Exception uploading " + file.getName() + " " + e, null);
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return false;
    }

    public void resetClients() {
        httpClient = null;
        requestBuilder = null;
    }

    public void initHttpClient() {
        TrustKitManager trustKitManager = TrustKitManager.get();
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        httpClient = trustKitManager.addSslSocketFactory(builder).build();
        requestBuilder = new PassThruRequester.CmtRequestBuilder(baseUrl, env.getConfiguration(), env.getSecretsProvider());
    }

}
