package com.talvario.sdk.tuple;

import android.os.Build;

import com.talvario.sdk.cms.CmsProvider;

/** The phone model, OS and mobile-services versions sent with device settings. */
public class DeviceTuple {
    public final String manufacturer;
    public final String model;
    public final String osVersion;
    public final int sdkInt;
    public final Integer gmsVersionCode;
    public final String gmsStatus;
    public final Integer hmsVersionCode;
    public final String hmsStatus;

    public DeviceTuple(CmsProvider cmsProvider) {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        sdkInt = Build.VERSION.SDK_INT;
        gmsVersionCode = cmsProvider.getGmsVersionCode();
        gmsStatus = cmsProvider.getGmsStatus();
        hmsVersionCode = cmsProvider.getHmsVersionCode();
        hmsStatus = cmsProvider.getHmsStatus();
    }

    @Override
    public String toString() {
        return "DeviceTuple{manufacturer=" + manufacturer + ", model=" + model + ", os=" + osVersion + ", gms="
                + gmsVersionCode + "/" + gmsStatus + ", hms=" + hmsVersionCode + "/" + hmsStatus + '}';
    }
}
