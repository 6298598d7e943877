package com.ixbemex.stickers_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "andoridsticker.allnational";
  public static final String BUILD_TYPE = "release";
  public static final String CONTENT_PROVIDER_AUTHORITY = "andoridsticker.allnational.provider.StickerContentProvider";
  public static final int VERSION_CODE = 1039;
  public static final String VERSION_NAME = "19.39.0";
}
