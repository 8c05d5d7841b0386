package com.zensarel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.carwashSTRWOH";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Star Wash";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "1.1.1 (2020.2.390)";
}
