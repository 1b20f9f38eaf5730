// Stand-in for Huawei HMS Location Kit, not served by any public registry: the conversions that
// ActivityIdentificationService puts in the caller's PendingIntent.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityConversionResponse {
    private static final String EXTRA_ACTIVITIES = "com.huawei.hms.location.conversion.activities";
    private static final String EXTRA_CONVERSIONS = "com.huawei.hms.location.conversion.types";
    private static final String EXTRA_TIMES = "com.huawei.hms.location.conversion.times";

    private final List<ActivityConversionData> datas;

    private ActivityConversionResponse(List<ActivityConversionData> datas) {
        this.datas = datas;
    }

    static Intent toIntent(List<ActivityConversionData> datas) {
        int n = datas.size();
        int[] activities = new int[n];
        int[] conversions = new int[n];
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            activities[i] = datas.get(i).getActivityType();
            conversions[i] = datas.get(i).getConversionType();
            times[i] = datas.get(i).getElapsedTimeFromReboot();
        }
        return new Intent().putExtra(EXTRA_ACTIVITIES, activities).putExtra(EXTRA_CONVERSIONS, conversions)
                .putExtra(EXTRA_TIMES, times);
    }

    public static boolean containDataFromIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITIES);
    }

    public static ActivityConversionResponse getDataFromIntent(Intent intent) {
        if (!containDataFromIntent(intent)) {
            return null;
        }
        int[] activities = intent.getIntArrayExtra(EXTRA_ACTIVITIES);
        int[] conversions = intent.getIntArrayExtra(EXTRA_CONVERSIONS);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityConversionData> datas = new ArrayList<>();
        for (int i = 0; i < activities.length; i++) {
            datas.add(new ActivityConversionData(activities[i], conversions[i], times[i]));
        }
        return new ActivityConversionResponse(datas);
    }

    public List<ActivityConversionData> getActivityConversionDatas() {
        return datas;
    }
}
