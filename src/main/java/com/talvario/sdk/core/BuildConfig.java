package com.talvario.sdk.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.talvario.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String BT_MODE = "REAL";
  public static final String APP_VERSION_NAME = "1.0";
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 1;
}
