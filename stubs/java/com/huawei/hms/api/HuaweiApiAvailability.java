// Stand-in for Huawei HMS (com.huawei.hms.api), not served by any public registry. The stand-in location
// services run on Android's LocationManager, so they are available wherever that service is.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    // 0 = SUCCESS, 1 = SERVICE_MISSING
    public int isHuaweiMobileServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null ? 0 : 1;
    }

    public String getErrorString(int code) {
        return code == 0 ? "SUCCESS" : code == 1 ? "SERVICE_MISSING" : "UNKNOWN_ERROR_CODE(" + code + ")";
    }
}
