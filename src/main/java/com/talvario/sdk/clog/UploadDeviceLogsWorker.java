/*
 * WorkManager job that uploads queued log files through CLogUploader and maps the outcome to a
 * worker result: retry while files remain or the circuit breaker is open, success when the queue
 * is empty, failure on an exception.
 */
package com.talvario.sdk.clog;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.CLog;
import com.talvario.sdk.CircuitBreaker;
import com.talvario.sdk.DefaultCoreEnv;
import com.talvario.sdk.InternalConfiguration;
import com.talvario.sdk.Sdk;

public class UploadDeviceLogsWorker extends Worker {

    /**
     * Same string DeviceLogHandler uses as the unique work name.
     */
    public static final String UPLOAD_DEVICE_LOGS_COMMAND = "upload_device_logs";
    public Context context;

    public UploadDeviceLogsWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);

        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // The SDK is initialized before this worker logs or reads configuration.
        Sdk.init(context, "UploadDeviceLogsWorker");
        CLog.i("UploadDeviceLogsWorker", null, "doWork: Executing WorkManager worker id="+getId(), null);

        CircuitBreaker circuitBreaker = CircuitBreaker.get(InternalConfiguration.get(context));
        if (!circuitBreaker.isCircuitClosed()) {
            CLog.i("UploadDeviceLogsWorker", null, "doWork complete: CircuitBreaker is open", null);
            // Retry hands scheduling back to WorkManager, which applies the exponential backoff
            // set when the job was enqueued.
            return ListenableWorker.Result.retry();
        }

        try {
            CLogUploader uploader = new CLogUploader(new DefaultCoreEnv(context));
            boolean moreToWrite = uploader.uploadWaitingLogs();
            if (moreToWrite) {
                CLog.i("UploadDeviceLogsWorker", null, "doWork complete: retry=true", null);
                return ListenableWorker.Result.retry();
            } else {
                CLog.i("UploadDeviceLogsWorker", null, "doWork complete: retry=false", null);
                return ListenableWorker.Result.success();
            }
        } catch (Exception ex) {
            CLog.e("UploadDeviceLogsWorker", ex.toString(), ex);

            // Failure ends this unique job, so a later upload request can enqueue a fresh one.
            return ListenableWorker.Result.failure();
        }
    }

    @Override
    public void onStopped() {
        CLog.w("UploadDeviceLogsWorker", "Upload device logs worker stopped.  Work id=" + getId(), null);
    }
}
