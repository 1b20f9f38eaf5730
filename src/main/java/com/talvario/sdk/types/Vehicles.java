package com.talvario.sdk.types;

import java.util.List;

public class Vehicles extends AppServerResponse {
    public List<Vehicle> vehicles;

    public Vehicles() {
    }

    public Vehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
