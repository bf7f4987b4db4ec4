package de.renvino.webweaver;

/**
 * Auto-generated file. Do not edit!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.renvino.webweaverb1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "b1";
  public static final int VERSION_CODE = 78;
  public static final String VERSION_NAME = "1.4.0";
}
