package cn.rongcloud.rce.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean isDebug = false;
  @Deprecated
  public static final String APPLICATION_ID = "cn.rongcloud.rce.lib";
  public static final String LIBRARY_PACKAGE_NAME = "cn.rongcloud.rce.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String BASE_RCE_APP = "https://im.chat-host.example/api/app-api";
  public static final String BASE_URL = "https://im.chat-host.example/api";
  public static final String BASE_URL_APPROVAL = "https://approval.approval-host.example";
  public static final String BASE_URL_NEED_VPN = "https://vpn.chat-host.example/api";
  public static final String Net_environment = "extranet";
}
