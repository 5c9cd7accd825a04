package com.lannerix.jennacalls;

/**
 * Compile-time build metadata.
 *
 * <p>{@code DEBUG} is the build-type flag. {@code GIT_COMMIT} is the full SHA of the
 * commit the APK was built from, which makes it easy to correlate a device log with
 * the exact source revision.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannerix.jennacalls";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_COMMIT = "f2b64ca62973b575eb7fd3b493ef30a9d5e77821";
  public static final String VERSION_NAME = "0.1.0";
  public static final int VERSION_CODE = 1;
}
