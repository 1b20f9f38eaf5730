package com.talvario.sdk.types;

import android.app.ActivityManager;

/**
 * Process importance as reported by ActivityManager.RunningAppProcessInfo.importance.
 */
public enum AppImportance {
    FOREGROUND,
    FOREGROUND_SERVICE,
    TOP_SLEEPING,
    VISIBLE,
    PERCEPTIBLE,
    SERVICE,
    CACHED,
    GONE,
    UNKNOWN;

    public static AppImportance getAppImportance(int importance) {
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return FOREGROUND;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return FOREGROUND_SERVICE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28:
                return TOP_SLEEPING;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return VISIBLE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26:
                return PERCEPTIBLE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return SERVICE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                return CACHED;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                return GONE;
        }
        return UNKNOWN;
    }
}
