package uni.UNIB0F0AB3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIB0F0AB3";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 175;
  public static final String VERSION_NAME = "1.1.75";
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
}
