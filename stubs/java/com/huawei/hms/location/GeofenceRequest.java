// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRequest {
    final List<Geofence> geofences;
    final int initConversions;

    GeofenceRequest(List<Geofence> geofences, int initConversions) {
        this.geofences = geofences;
        this.initConversions = initConversions;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initConversions = 1;

        public Builder createGeofenceList(List<Geofence> list) {
            geofences.addAll(list);
            return this;
        }

        // 1 = report enter when the first fix is already inside, 2 = report exit when it is outside
        public Builder setInitConversions(int initConversions) {
            this.initConversions = initConversions;
            return this;
        }

        public GeofenceRequest build() {
            return new GeofenceRequest(new ArrayList<>(geofences), initConversions);
        }
    }
}
