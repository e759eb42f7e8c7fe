package com.callatia.husqvarnaviking.embroiderymonitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callatia.pfaff.embroiderymonitor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pfaff";
  public static final int VERSION_CODE = 21400000;
  public static final String VERSION_NAME = "2.1.4";
}
