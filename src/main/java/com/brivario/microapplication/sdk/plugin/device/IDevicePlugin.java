/*
 * Declares the device operations a plugin offers to the web page, each answering through an
 * IPluginCallback. DevicePlugin implements it.
 */
package com.brivario.microapplication.sdk.plugin.device;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

/**
 * 获取设备信息
 */
public interface IDevicePlugin extends IPlugin {

    void requestMobileInfo(IPluginCallback pluginCallback);

    void requestWifiState(IPluginCallback pluginCallback);

    void requestNetInfo(IPluginCallback pluginCallback);

    /**
     * The uuid parameter is part of the contract, but DevicePlugin's implementation answers
     * without reading it.
     */
    void requestUUID(String uuid, IPluginCallback pluginCallback);

    void showCallMenu(IPluginCallback pluginCallback);

    void camera(IPluginCallback pluginCallback);

    void lbum(IPluginCallback pluginCallback);

    void startVibration(IPluginCallback pluginCallback);

    void openSystemSetting(IPluginCallback pluginCallback);
}
