package cn.pribedor.study;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.pribedor.study";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.3.1-preview";
  public static final String DEFAULT_SERVER = "https://203.0.113.10";
  public static final String API_BASE_URL = "";
  public static final String SYNC_TOKEN = "";
}
