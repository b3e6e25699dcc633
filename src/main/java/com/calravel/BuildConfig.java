package com.calravel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.publicmediaapps.wlrh";
  public static final String FLAVOR = "wlrh";
  public static final int VERSION_CODE = 290;
  public static final String VERSION_NAME = "4.4.50";
  // Backend that the app talks to: the stand-in server of stubs/ on this machine.
  public static final String BACKEND_URL = "http://localhost:8089";

}
