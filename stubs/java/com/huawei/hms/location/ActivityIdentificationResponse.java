// Stand-in for Huawei HMS Location Kit, not served by any public registry: the activity that
// ActivityIdentificationService puts in the caller's PendingIntent.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class ActivityIdentificationResponse {
    private static final String EXTRA_ACTIVITY = "com.huawei.hms.location.identification.activity";

    private final List<ActivityIdentificationData> datas;

    private ActivityIdentificationResponse(List<ActivityIdentificationData> datas) {
        this.datas = datas;
    }

    static Intent toIntent(int activity) {
        return new Intent().putExtra(EXTRA_ACTIVITY, activity);
    }

    public static boolean containDataFromIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY);
    }

    // The speed rule yields one activity, so it is reported with full possibility (100).
    public static ActivityIdentificationResponse getDataFromIntent(Intent intent) {
        if (!containDataFromIntent(intent)) {
            return null;
        }
        return new ActivityIdentificationResponse(Collections.singletonList(
                new ActivityIdentificationData(intent.getIntExtra(EXTRA_ACTIVITY, -1), 100)));
    }

    public List<ActivityIdentificationData> getActivityIdentificationDatas() {
        return datas;
    }
}
