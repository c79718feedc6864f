package dssl.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dssl.client.beeline";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beeline";
  public static final int VERSION_CODE = 4799;
  public static final String VERSION_NAME = "1.0.3";
  public static final boolean enableCrashlytics = Boolean.parseBoolean("true");
  public static final String GsoRequestToken = "YOUR_CLIENT_ID.apps.googleusercontent.com";
  public static final boolean enableCloudpageSettingChange = Boolean.parseBoolean("false");
  public static final boolean enableOnboarding = Boolean.parseBoolean("false");
  public static final String welcomePageBaseUrl = "file:///android_res/drawable/";
  public static final boolean googleServicesEnable = false;
  public static final boolean isProductionBuild = true;
}
