package com.talvario.sdk.types;

import com.talvario.sdk.CLog;

/**
 * Which detector starts and stops trips. The stored code (getCode) is what the preferences keep;
 * code 0 (the default) is PHONE_ONLY.
 */
public enum DriveDetectorType {
    PHONE_ONLY,
    TAG,
    EXTERNAL_ONLY,
    EXTERNAL_WITH_TAG;

    public static final String TAG_NAME = "DriveDetectorType";

    public static int getCode(DriveDetectorType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case TAG:
                return 1;
            case EXTERNAL_ONLY:
                return 2;
            case EXTERNAL_WITH_TAG:
                return 3;
            default:
                return 0;
        }
    }

    public static DriveDetectorType getEnum(int code) {
        switch (code) {
            case 0:
                return PHONE_ONLY;
            case 1:
                return TAG;
            case 2:
                return EXTERNAL_ONLY;
            case 3:
                return EXTERNAL_WITH_TAG;
        }
        CLog.w(TAG_NAME, "Unexpected drive detector code " + code, null);
        return PHONE_ONLY;
    }
}
