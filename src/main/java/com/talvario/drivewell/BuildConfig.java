package com.talvario.drivewell;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvario.sdkplayground.qa";
  public static final String BUILD_TYPE = "qaRelease";
  public static final String FLAVOR = "sdkplayground";
  public static final int VERSION_CODE = 12076;
  public static final String VERSION_NAME = "sdkplayground-v10.1.0-12076-g3d5669b-qa";
  public static final String PACKAGE_ROOT = "";
  public static final boolean BETA = true;
  public static final boolean USE_CRASHLYTICS = true;
  public static final boolean USE_STRICTMODE = false;
}
