package cn.rongcloud.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.rongcloud.common";
  public static final String BUILD_TYPE = "release";
  public static final String QHDebugAppKey = "YOUR_QH_DEBUG_APP_KEY";
  public static final String QHReleaseAppKey = "YOUR_QH_RELEASE_APP_KEY";
  public static final String Sealmeeting_server = "meeting";
  public static final String MeetingLib_server = "meetingControl";
  public static final String Rce_app_name = "360Teams";
  public static final String VersionCode = "2112302272";
  public static final String VersionName = "5.0.7";
}
