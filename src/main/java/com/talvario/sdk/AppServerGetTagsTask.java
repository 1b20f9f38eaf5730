/*
 * Fetches the user's vehicles from get_vehicles and stores each vehicle tag's primary and
 * secondary session keys and battery level in TagDb, keyed by the tag's MAC address. A null list
 * or null vehicles field writes nothing and still returns SUCCESS.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.VehicleTag;
import com.talvario.sdk.types.VehicleTagList;
import com.google.gson.reflect.TypeToken;

public class AppServerGetTagsTask extends AppServerTask<Void, VehicleTagList> {
    private final static String TAG = "AppServerGetTagsTask";
    /**
     * Obtained once in the constructor from TagDb.get with the task's context.
     */
    public final TagDb tagDb;

    public AppServerGetTagsTask(Context context) {
        super(context, null, null,new TypeToken<VehicleTagList>() { }.getType(),TAG);
        tagDb = TagDb.get(context);
    }

    @Override
    public void handleNetworkError(NetworkException e) {
        CLog.v(TAG,"handleNetworkError body="+getResponseBody());
    }

    @Override
    public NetworkResultStatus handleResult(VehicleTagList vehicleTagList) {
        CLog.v(TAG, "handleResult " + vehicleTagList);
        if (vehicleTagList != null && vehicleTagList.vehicles != null) {
            for (VehicleTag vehicleTag : vehicleTagList.vehicles) {
                // Each tag has its own try block, so one bad entry is logged and the remaining
                // tags are still stored.
                try {
                    // save tag keys
                    TagSessionKey primarySessionKey = new TagSessionKey(vehicleTag.primarySessionKey, vehicleTag.primarySessionKeyHash);
                    TagSessionKey secondarySessionKey = new TagSessionKey(vehicleTag.secondarySessionKey, vehicleTag.secondarySessionKeyHash);
                    // The keys are saved before the battery level, so if saving the keys throws,
                    // that tag's battery level is skipped.
                    tagDb.saveTagSessionKeys(vehicleTag.tagMacAddress, primarySessionKey, secondarySessionKey);
                    tagDb.setTagBatteryLevel(vehicleTag.tagMacAddress, vehicleTag.batteryLevel);
                } catch (Exception e) {
                    CLog.e(TAG, "Recording keys to TagDb", e);
                }
            }
        }
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_vehicles";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
