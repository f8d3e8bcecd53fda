package com.renravo.easyviddownloader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renravo.easyviddownloader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.9.0";
  public static final String TELEMETRY_URL = "${telemetry.url}";
}
