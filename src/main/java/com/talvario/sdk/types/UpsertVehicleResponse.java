package com.talvario.sdk.types;

import java.util.List;

/**
 * Bus event after adding or updating a vehicle; vehicles is the new list, null on failure.
 */
public class UpsertVehicleResponse extends AppServerResponse {
    public final List<Vehicle> vehicles;

    public UpsertVehicleResponse(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
