package kr.co.velveza.user;

public final class BuildConfig {
  public static final String APPLICATION_ID = "kr.co.velveza.user";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String MOBILE_BASE = "https://m.sample-shop.example";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.9";
}
