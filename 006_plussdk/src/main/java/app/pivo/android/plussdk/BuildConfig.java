package app.pivo.android.plussdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "app.pivo.android.plussdk";
  public static final String BUILD_TYPE = "release";
}
