/*
 * Declares receiveMessage, which records an object name against an app id.
 */
package com.brivario.microapplication.sdk.plugin.subscribe;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

/**
 * 订阅接口
 */
public interface ISubscribePlugin extends IPlugin {

    void receiveMessage(String appId,String messageId, IPluginCallback pluginCallback);
}
