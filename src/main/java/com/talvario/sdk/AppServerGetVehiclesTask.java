/*
 * Fetches the vehicle list from get_vehicles_v2 and passes its vehicles field to
 * VehicleDb.setVehicles, then returns SUCCESS. A network error is only logged.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.Vehicles;
import com.google.gson.reflect.TypeToken;

public class AppServerGetVehiclesTask extends AppServerTask<Void, Vehicles> {
    private final static String TAG = "AppServerGetVehiclesTask";

    /**
     * Obtained once in the constructor from VehicleDb.get with the task's context.
     */
    public final VehicleDb vehicleDb;

    public AppServerGetVehiclesTask(Context context) {
        super(context, null, null,new TypeToken<Vehicles>() { }.getType(),TAG);

        vehicleDb = VehicleDb.get(context);
    }

    @Override
    public void handleNetworkError(NetworkException e) {
        CLog.v(TAG,"handleNetworkError");
    }

    @Override
    public NetworkResultStatus handleResult(Vehicles result) {
        CLog.v(TAG, "handleResult " + result);
        vehicleDb.setVehicles(result.vehicles);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_vehicles_v2";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
