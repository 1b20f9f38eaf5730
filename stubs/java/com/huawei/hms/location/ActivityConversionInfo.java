// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

public class ActivityConversionInfo {
    final int activityType;
    final int conversionType;   // 0 = enter, 1 = exit

    public ActivityConversionInfo(int activityType, int conversionType) {
        this.activityType = activityType;
        this.conversionType = conversionType;
    }
}
