package com.jalbetix.audioengineers;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalbetix.audioengineers";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String API_BASE_URL = "https://apps.backend.example:443/api/";
  public static final String REVERB_HOST = "ws.backend.example";
  public static final int REVERB_PORT = 443;
  public static final String REVERB_APP_KEY = "REVERB_APP_KEY_PLACEHOLDER";
  public static final String REVERB_AUTH_URL = "https://apps.backend.example:443/api/broadcasting/auth";
  public static final boolean REVERB_USE_TLS = true;
}
