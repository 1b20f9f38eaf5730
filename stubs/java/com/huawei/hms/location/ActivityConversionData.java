// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

public class ActivityConversionData {
    private final int activityType;
    private final int conversionType;
    private final long elapsedTimeFromReboot;   // nanoseconds

    ActivityConversionData(int activityType, int conversionType, long elapsedTimeFromReboot) {
        this.activityType = activityType;
        this.conversionType = conversionType;
        this.elapsedTimeFromReboot = elapsedTimeFromReboot;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getConversionType() {
        return conversionType;
    }

    public long getElapsedTimeFromReboot() {
        return elapsedTimeFromReboot;
    }
}
