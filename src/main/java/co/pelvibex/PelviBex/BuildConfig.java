package co.pelvibex.PelviBex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.pelvibex.PelviBex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 231;
  public static final String VERSION_NAME = "2.1.7";
  public static final String HOST_URL = "https://api.example/v2/";
}
