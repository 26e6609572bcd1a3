package ru.sellara.app;

/**
 * Build-time constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.sellara.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1";
  public static final int VERSION_CODE = 2;
  public static final String API_BASE_URL = "https://api-host.example/api/v1/";
  /** Whether the betting feature is enabled in this build. */
  public static final boolean BETTING_ENABLED = true;
}
