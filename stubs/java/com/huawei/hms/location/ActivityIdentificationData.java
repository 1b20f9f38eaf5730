// Stand-in for Huawei HMS Location Kit, not served by any public registry.
package com.huawei.hms.location;

public class ActivityIdentificationData {
    private final int identificationActivity;
    private final int possibility;

    ActivityIdentificationData(int identificationActivity, int possibility) {
        this.identificationActivity = identificationActivity;
        this.possibility = possibility;
    }

    public int getIdentificationActivity() {
        return identificationActivity;
    }

    public int getPossibility() {
        return possibility;
    }
}
