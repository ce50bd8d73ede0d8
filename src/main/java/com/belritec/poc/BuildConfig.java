package com.belritec.poc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belritec.poc";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_SHA = "9168b62";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "0.1-poc";
}
