package com.talvario.drivewell.util;

import android.content.Context;

/**
 * Which text variant the permission screens show: "mileage" for mileage programs, else "default".
 */
public class PermissionVariantUtils {
    public static final String VARIANT_DEFAULT = "default";
    public static final String VARIANT_MILEAGE = "mileage";
    public static final String KEY_PERMISSION_VARIANT = "permission_text_variant";

    public static String getConfiguredVariant(Context context) {
        String variant = ConfigUtils.getConfigValue(KEY_PERMISSION_VARIANT, "");
        if (variant != null && !variant.isEmpty()) {
            return variant;
        }
        return ConfigUtils.isMileageContentEnabled(context) ? VARIANT_MILEAGE : VARIANT_DEFAULT;
    }
}
