// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

import android.content.Context;

public class ActivityIdentification {
    public static ActivityIdentificationService getService(Context context) {
        return new ActivityIdentificationService(context);
    }
}
