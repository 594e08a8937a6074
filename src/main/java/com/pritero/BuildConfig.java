package com.pritero;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pritero";
  public static final String BUILD_TYPE = "release";
  public static final String BRAND_FLAVOR = "achat";
  public static final String APP_DISPLAY_NAME = "А-Чат";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.16";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
