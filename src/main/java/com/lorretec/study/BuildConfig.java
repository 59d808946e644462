package com.lorretec.study;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.shiyika.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean HOME_DEMO = false;
  public static final boolean STORE_BUILD = false;
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.1.7";
}
