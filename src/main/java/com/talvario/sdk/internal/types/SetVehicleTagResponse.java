package com.talvario.sdk.internal.types;

import java.util.List;
import java.util.Map;

/** Server answer to set_vehicle_tag: the linked tag and instructions to write to it. */
public class SetVehicleTagResponse extends com.talvario.sdk.types.AppServerResponse {
    public String tagMacAddress;
    public List<Map<String, String>> instructions;

    @Override
    public String toString() {
        return "SetVehicleTagResponse{tagMacAddress=" + tagMacAddress + ", instructions=" + instructions + '}';
    }
}
