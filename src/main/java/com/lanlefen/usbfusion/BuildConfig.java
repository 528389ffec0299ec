package com.lanlefen.usbfusion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanlefen.usbfusion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.6.598";
  public static final int VERSION_CODE = 598;
}
