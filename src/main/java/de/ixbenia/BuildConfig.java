package de.ixbenia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.ixbenia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "reiter";
  public static final int VERSION_CODE = 255;
  public static final String VERSION_NAME = "3.5";
  public static final boolean ENABLE_IN_APP_BILLING = false;
}
