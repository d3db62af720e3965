package jp.norvemex.mobileid.installer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.norvemex.mobileid.installer";
  public static final String BUILD_TYPE = "release_signed";
  public static final String FLAVOR = "v5";
  public static final int VERSION_CODE = 2130500010;
  public static final String VERSION_NAME = "5.0.1";

  public static final boolean UNSUPPORT_BOOKMARK = Boolean.parseBoolean("false");
}
