package com.android.firebirdmobilev2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.android.appjindouyun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jdy";
  public static final int VERSION_CODE = 20190305;
  public static final String VERSION_NAME = "2019.3.5";
}
