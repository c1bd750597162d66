package app.privetor.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.privetor.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "2.1.50";
  public static final String API_BASE_URL = "https://api.ringapp.example";
  public static final String LINK_BASE_URL = "https://ringapp.example";
}
