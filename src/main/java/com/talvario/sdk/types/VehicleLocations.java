package com.talvario.sdk.types;

import java.util.Date;
import java.util.List;

/**
 * Last known location of each fleet vehicle.
 */
public class VehicleLocations extends AppServerResponse {
    public List<VehicleLocation> locations;

    public VehicleLocations() {
    }

    public static class VehicleLocation {
        public long shortVehicleId;
        public double lat;
        public double lon;
        public Date ts;
    }
}
