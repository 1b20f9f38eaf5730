// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityConversionRequest {
    List<ActivityConversionInfo> conversions = new ArrayList<>();

    public void setActivityConversions(List<ActivityConversionInfo> conversions) {
        this.conversions = new ArrayList<>(conversions);
    }
}
