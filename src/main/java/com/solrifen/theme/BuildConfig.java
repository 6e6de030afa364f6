package com.solrifen.theme;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrifen.planet.space.theme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "planetspace";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String ID = "YOUR_APP_ID";
}
