/*
 * Payment plugin contract that binds a payment account and pays with page parameters, each
 * answered through an IPluginCallback.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

public interface IQiFuPayPlugin extends IPlugin {
    void bindAlipay(IPluginCallback callback);
    void pay(Object params,IPluginCallback callback);
}
