package com.talvario.drivewell.managers.models;

import com.google.gson.annotations.SerializedName;

/**
 * A vehicle's driving (mileage) plan for one period, from /api/v1/vehicle_driving_plans/.
 */
public class VehicleDrivingPlan {
    public Integer id;
    @SerializedName("vehicle_id")
    public Long vehicleId;
    @SerializedName("driving_plan")
    public Integer drivingPlan;
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
    @SerializedName("distance_budget_km")
    public Double distanceBudgetKm;
    @SerializedName("distance_driven_km")
    public Double distanceDrivenKm;
}
