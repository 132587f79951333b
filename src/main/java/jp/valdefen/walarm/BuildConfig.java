package jp.valdefen.walarm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.valdefen.walrml";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "enterpriseUnityapp";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.0";
  public static final String FLAVOR_mode = "enterprise";
  public static final String FLAVOR_target = "unityapp";
}
