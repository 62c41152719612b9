package vn.solvovel.remotedesk.android;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vn.sampledev.remotedesk.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.1";
  public static final int VERSION_CODE = 6;
}
