package com.talvario.sdkplayground.qa;

import com.talvario.drivewell.app.DwApplication;

/**
 * DwApplication as Robolectric hosts it (robolectric.properties names this class). On a device the
 * class loader reports a Package for any name, so AppConfiguration's component check
 * (Package.getPackage of the applicationId) passes; on the JVM only packages that hold a loaded
 * class have one. Living in the applicationId's package gives it one. Nothing else differs.
 */
public class HostDwApplication extends DwApplication {
}
