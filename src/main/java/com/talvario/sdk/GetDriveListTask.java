/*
 * Fetches the trip list from the server and decides whether to pull new trip results. The request
 * carries processing_sequence, read from the DRIVE_LIST_SEQUENCE key. On success the returned
 * sequence is written back and the drives are recorded with the trip manager. The changed and
 * missingDownloads flags are set from the response, and together with the delay they decide
 * whether the mobile monitor refreshes. Obtaining AWS tokens comes before that refresh.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.util.AppServerUtil;

import app.text.TextHelper;

import com.google.gson.reflect.TypeToken;

public class GetDriveListTask extends AppServerAsyncTask<Void, TripListResponse> {
    /**
     * Set only in doInBackgroundEndCallback, so both flags stay false until a successful response
     * has been handled.
     */
    public final Model model3;
    public boolean changed = false;
    public boolean missingDownloads = false;
    /**
     * Delay.NONE forces a refresh even when nothing changed.
     */
    public final Delay delay;

    public GetDriveListTask(Delay delay, QueuedNetworkCallback<TripListResponse> callback, Model model) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_list",
                null, // request
                null, // request type
                new TypeToken<TripListResponse>() {
                }.getType(),
                callback, "GetDriveListTask", model);

        this.model3 = model;
        this.delay = delay;
    }

    @Override
    public void doInBackgroundEndCallback(TripListResponse response) {
        CLog.v("GetDriveListTask", taskId + " doInBackgroundEndCallback start success=" + response.isSuccess);
        if (response.isSuccess) {
            setSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", response.processingSequence);
            // recordDriveList gets the same processingSequence just written above, so the stored
            // sequence and the recorded list match.
            changed = model3.getTripManager().recordDriveList(response.drives, response.processingSequence, "GetDriveListTask");
            // Taken directly from canDownload(), and used below as one reason to refresh.
            missingDownloads = model3.getTripManager().getMobileMonitor().canDownload();
            if (changed) {
                TextHelper.appendThreeStrings(new StringBuilder(), taskId, " recorded changed trips", "GetDriveListTask");
                // The REMOTE_METADATA event is posted only when the list changed and the model is
                // authenticated.
                if (model3.isAuthenticated())
                    BusProvider.bus.post(TripListChange.REMOTE_METADATA);
            }

            if (missingDownloads) {
                TextHelper.appendThreeStrings(new StringBuilder(), taskId, " missing downloads", "GetDriveListTask");
            }

            // Geocodes are updated on every successful response, whether or not anything changed.
            model3.getTripManager().getGeocodeManager().updateGeocodes();
            // For example, changed=false, missingDownloads=true and any delay other than NONE
            // gives the reason string " missingDownloads" and a refresh. All three false/other
            // gives the "nothing new" branch.
            if (changed || missingDownloads || delay == Delay.NONE) {
                CLog.i("GetDriveListTask", null, taskId + " downloading new results reason=" +
                        (changed ? " change" : "") +
                        (missingDownloads ? " missingDownloads" : "")
                        + (delay == Delay.NONE ? " Delay.NONE" : ""), null);
                DefaultCoreEnv coreEnv = new DefaultCoreEnv(model3.getContext().getApplicationContext());
                AppServerTask<Void, AwsTokens> task = new AppServerAwsTokensTask(coreEnv);
                // When AwsTokens.get() returns null, the token request runs synchronously first.
                // The refresh happens only if it returns SUCCESS, so a failed token fetch skips
                // it.
                if (AwsTokens.get() == null) {
                    if (task.makeRequest() == NetworkResultStatus.SUCCESS)
                        model3.getTripManager().getMobileMonitor().refresh();
                } else {
                    model3.getTripManager().getMobileMonitor().refresh();
                }
            } else {
                TextHelper.appendThreeStrings(new StringBuilder(), taskId, " nothing new to download", "GetDriveListTask");
            }
        }

        TextHelper.appendThreeStrings(new StringBuilder(), taskId, " doInBackgroundEndCallback end", "GetDriveListTask");
    }

    @Override
    public void onPostExecuteCallback(TripListResponse response) {
        TextHelper.appendThreeStrings(new StringBuilder(), taskId, " onPostExecuteCallback", "GetDriveListTask");
    }

    @Override
    public void doInBackgroundStartCallback() {
        // This parameter must be added here, before the request is sent, for the server to see the
        // last stored sequence.
        long processingSequence = AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE");
        addParameter("processing_sequence", "" + processingSequence);
        CLog.v("GetDriveListTask", taskId + " sending " + processingSequence);
    }
}
