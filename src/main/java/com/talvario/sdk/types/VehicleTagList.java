package com.talvario.sdk.types;

import java.util.List;

public class VehicleTagList {
    public List<VehicleTag> vehicles;

    @Override
    public String toString() {
        return "VehicleTagList[" + (vehicles == null ? null : vehicles.size()) + "]";
    }
}
