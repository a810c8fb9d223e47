package com.jalbetix.audioengineers;

// The settings are filled in by Maven from pom.xml's properties (the stubs profile points them at stubs/).

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalbetix.audioengineers";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final String REVERB_HOST = "${reverb.host}";
  public static final int REVERB_PORT = ${reverb.port};
  public static final String REVERB_APP_KEY = "${reverb.app.key}";
  public static final String REVERB_AUTH_URL = "${reverb.auth.url}";
  public static final boolean REVERB_USE_TLS = ${reverb.use.tls};
}
