package com.talvario.sdkplayground.qa;

import com.talvario.drivewell.app.DwApplication;

/**
 * DwApplication as Robolectric hosts it (robolectric.properties names this class). On a device the
 * class loader reports a Package for any name, so AppConfiguration's component check
 * (Package.getPackage of the applicationId) passes; on the JVM only packages that hold a loaded
 * class have one. Living in the applicationId's package gives it one. Also, a device names the main
 * process after the package; Robolectric leaves the name unset, and WorkManager then sees a
 * "secondary process" and runs no work. onCreate sets it first. Nothing else differs.
 */
public class HostDwApplication extends DwApplication {
    @Override
    public void onCreate() {
        org.robolectric.shadows.ShadowApplication.setProcessName(getPackageName());
        super.onCreate();
    }
}
