package com.solsatro.bdhybrid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solsatro.bdhybrid.hljzfpt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hlj_zfpt";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.16";
  public static final String DEFAULT_ONE_URL = "https://203.0.113.10:8200";
  public static final String DEFAULT_TWO_URL = "https://203.0.113.10:8209";
  public static final String FIXED_URL = "https://203.0.113.10:8200";
  public static final Boolean IS_PLUGIN = false;
  public static final Boolean LOAD_BY_WEB = BuildConfig.IS_PLUGIN;
  public static final String UPDATE_URL = "https://203.0.113.10:8209";
}
