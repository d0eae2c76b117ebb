package com.in96.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ninesixin.ninesixin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "96in6227";
  public static final int VERSION_CODE = 1122;
  public static final String VERSION_NAME = "1.1.22 c6227";
  public static final String APPSFLYER_DEV_KEY = "";
  public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
  public static final String ADJUST_APP_TOKEN = "";
  public static final String WEB_URL_AUTHORITY = "games.example";
  public static final String VERSION_CKECK_URL = "https://updates.example/AppVersion.json";
  public static final String ADJUST_BRAND_DOMAIN = "link.example";
  public static final String FIXED_WEB_URL = "";
  public static final String APP_SCHEME = "nine6";
  public static final String EXTRA_WEB_QUERY = "fb_pixel=YOUR_FB_PIXEL_ID";
  public static final String FLAVOR_brand = "96in";
  public static final String FLAVOR_channel = "6227";
  public static final String DEFAULT_CHANNEL_ID = "60006227";
  public static final String DEFAULT_PLATFORM_ID = "60006";
}
