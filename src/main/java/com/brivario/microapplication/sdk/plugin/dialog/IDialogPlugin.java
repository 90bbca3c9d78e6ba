/*
 * Declares the toast call, where duration picks the toast length and the callback receives
 * completion.
 */
package com.brivario.microapplication.sdk.plugin.dialog;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

/**
 * dialog弹窗
 */
public interface IDialogPlugin extends IPlugin {

    void toast(String msg, String duration,IPluginCallback pluginCallback);
}
