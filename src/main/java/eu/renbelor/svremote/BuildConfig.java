package eu.renbelor.svremote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.renbelor.svremote";
  public static final String BUILD_TYPE = "release";
  public static final String PRIMARY_SERVER = "https://remote.example";
  public static final String FALLBACK_SERVER = "https://remote1.example";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.5.10";
}
