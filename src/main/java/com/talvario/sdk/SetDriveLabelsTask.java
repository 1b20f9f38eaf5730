/*
 * Sends locally changed drive labels to the app server in a POST. The start callback builds the
 * request from the dirty labels and a stored sequence number, or marks the task inactive when
 * nothing changed. On a successful response, the end callback stores the returned sequence number,
 * clears the changed flags for the labels sent, and saves the labels the server returns.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsRequest;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.util.AppServerUtil;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SetDriveLabelsTask extends AppServerAsyncTask<TripLabelsRequest, TripLabelsResponse> {
    public final Model model;

    public SetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        super(HttpMethod.POST,
                "/mobile/v3/set_drive_labels",
                null,
                new TypeToken<TripLabelsRequest>() {}.getType(),
                new TypeToken<TripLabelsResponse>() {}.getType(),
                callback,
                "SetDriveLabelsTask", model);
        this.model = model;
    }

    @Override
    public void doInBackgroundStartCallback() {
        List<TripLabel> labelsChanged = model.getTripManager().getDirtyLabels();
        if (labelsChanged.size() == 0) {
            // With no changes the task is marked inactive and body stays unset.
            isActive = false;
            CLog.v("SetDriveLabelsTask", "skipping because no change");
            return;
        }
        // Same preference key that setSequenceNumber updates after a successful response.
        long sequenceNumber = AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
        body = new TripLabelsRequest(sequenceNumber, labelsChanged);
        CLog.d("SetDriveLabelsTask", "sending " + body);
    }

    @Override
    public void doInBackgroundEndCallback(TripLabelsResponse response) {
        CLog.i("SetDriveLabelsTask", null, taskId + " doInBackgroundEndCallback start success=" + response.isSuccess, null);

        if (response.isSuccess) {
            setSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", response.labelSequence);

            // Passes exactly the labels that were sent, not a fresh dirty list, so labels changed
            // after the request was built are not part of this clearing.
            model.getTripManager().clearChangedDriveLabels(body.driveLabels);
            model.getTripManager().saveDriveLabels(response.driveLabels);

        }
        CLog.i("SetDriveLabelsTask", null, taskId + " doInBackgroundEndCallback end", null);
    }



}
