package ai.withchat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.withchat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10031;
  public static final String VERSION_NAME = "1.0.7";
}
