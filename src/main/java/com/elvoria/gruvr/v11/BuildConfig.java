package com.elvoria.gruvr.v11;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1115000;
  public static final String VERSION_NAME = "11.15.0";
  public static final String apiBase = "https://api.service.example/v3/";
  public static final String apiKey = "YOUR_API_KEY";
  public static final boolean enableAirship = false;
}
