package org.vv.children.sleeping.story;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.vv.children.sleeping.story";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mi";
  public static final int VERSION_CODE = 95;
  public static final String VERSION_NAME = "2.07";
  public static final int DELAY_HOURS = 100;
  public static final String RELEASE_TIME = "2019-09-20 13:35:49";
}
