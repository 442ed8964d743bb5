package com.taldarel.mcpeaddons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldarel.mcpeaddons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidFree";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "1.12.6";
}
