/*
 * Utility plugin contract for QR scanning that takes an int isContinue argument and reports String
 * results.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

public interface IUtilPlugin extends IPlugin {
    void nativeQrScan(String url, int isContinue, IPluginCallback<String> callback);
}
