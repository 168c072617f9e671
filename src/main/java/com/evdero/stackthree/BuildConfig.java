package com.evdero.stackthree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evdero.stackthree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "everything";
  public static final int VERSION_CODE = 1409002;
  public static final String VERSION_NAME = "1.4.9";
}
