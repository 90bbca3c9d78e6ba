/*
 * Auth operations the JS bridge can request. Every method reports through an IPluginCallback
 * instead of a return value, and AuthApi passes the current page URL as ssoUrl.
 */
package com.brivario.microapplication.sdk.plugin.auth;

import com.brivario.microapplication.sdk.authentication.AuthConfig;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

public interface IAuthBasePlugin extends IPlugin {
    void config(String appId,String ssoUrl,AuthConfig config,IPluginCallback iPluginCallback);

    void requestAccessToken(String appId, IPluginCallback iPluginCallback);

    void requestUserInfo(String appId,String accessToken,IPluginCallback iPluginCallback);

    void requestSdkVersion(String appId, IPluginCallback iPluginCallback);

    void requestClientVersion(String appId, IPluginCallback iPluginCallback);
}
