/*
 * Fetches trip drive labels from the server incrementally. Before the request,
 * doInBackgroundStartCallback reads the sequence number stored under the DRIVE_LABEL_SEQUENCE key
 * and sends it as label_sequence. On a successful response, doInBackgroundEndCallback writes the
 * returned labelSequence back under the same key and hands the labels to the trip manager.
 * resetSequence removes that key through AppServerUtil.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.util.AppServerUtil;

import app.text.TextHelper;

import com.google.gson.reflect.TypeToken;

/**
 * Gets the driving labels for trips.
 */
public class GetDriveLabelsTask extends AppServerAsyncTask<Void, TripLabelsResponse> {

    /**
     * Kept so the end callback can reach the trip manager.
     */
    public final Model model2;

    public GetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_labels",
            null, // request
            null, // request type
            new TypeToken<TripLabelsResponse>() {}.getType(),
            callback, "GetDriveLabelsTask", model);

        this.model2 = model;
    }

    public static void resetSequence() {
        AppServerUtil.removeSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
    }

    @Override
    public void doInBackgroundEndCallback(TripLabelsResponse response) {
        CLog.i("GetDriveLabelsTask", null, taskId + " doInBackgroundEndCallback start success=" + response.isSuccess, null);
        if (response.isSuccess) {
            // The key is written only on success, so a failed response leaves the old value in
            // place and the next request resends it.
            setSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", response.labelSequence);
            model2.getTripManager().saveDriveLabels(response.driveLabels);
         }

        TextHelper.appendThreeStrings(new StringBuilder(), taskId, " doInBackgroundEndCallback end", "GetDriveLabelsTask");
    }

    @Override
    public void doInBackgroundStartCallback() {
        long labelSequence = AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
        // Sent as a decimal string, so a stored 42 goes out as label_sequence=42.
        addParameter("label_sequence",""+labelSequence);
        CLog.v("GetDriveLabelsTask",  taskId + " sending " + labelSequence);
    }
}
