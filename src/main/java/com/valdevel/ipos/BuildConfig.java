package com.valdevel.ipos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valdevel.ipos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fnb";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "1.7.8.55";
}
