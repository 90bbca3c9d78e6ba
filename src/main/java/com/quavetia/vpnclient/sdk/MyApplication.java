/*
 * Sets up the SDK once per process when the application starts. It stores a weak self reference
 * for getInstance, initialises the SDK, registers lifecycle and network monitoring, and writes an
 * init log entry. It then picks a cache directory, enables debug logging and repeats
 * initialisation through each init overload before re-registering lifecycle and network
 * monitoring. Finally it requests the VPN configuration and logs its gateway, portal, TCP port and
 * protocol.
 */
package com.quavetia.vpnclient.sdk;

import android.app.Application;
import android.util.Log;

import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.appsdk.SnowVpnConfig;
import com.quavetia.vpnclient.sdk.appsdk.SnowVpnConfigCallBack;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import java.io.File;
import java.lang.ref.WeakReference;

public class MyApplication extends Application {

    /**
     * A weak reference, so getInstance throws IllegalStateException before onCreate has run or
     * after the referent has been cleared.
     */
    private static WeakReference<MyApplication> instance;

    public static MyApplication getInstance() {
        if ((null == instance) || (null == instance.get())) {
            throw new IllegalStateException("MyApplication instance null");
        } else {
            return instance.get();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any SDK call, so getInstance works from the rest of onCreate onward.
        instance = new WeakReference<>(this);
        //SDK公共数据初始化
        SnowCloudApplication.INSTANCE.init(this);
        //设置程序App生命周期
        SnowCloudApplication.INSTANCE.setApplicationCycleLife(this);
        //监听网络变化
        SnowCloudApplication.INSTANCE.monitorNetwork(this);
        SnowXLog.writeFileLog(MyApplication.class, "app初始化");
        Log.d("ht=====", SnowCloudApplication.INSTANCE.getLogCachePath());

        File cacheDir = this.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable; the internal cache
        // directory is used then.
        String sdcard = (cacheDir != null ? cacheDir : this.getCacheDir()).getAbsolutePath();

        Log.e("", "打印版本号:" + SnowCloudApplication.INSTANCE.sdkVersion);
        // Set before the init overloads below, so they all run with debug logging on.
        SnowCloudApplication.INSTANCE.isOpenDebugLog = true;
        SnowCloudApplication.INSTANCE.init(this, sdcard, true);
        SnowCloudApplication.INSTANCE.init(this, sdcard);
        SnowCloudApplication.INSTANCE.init(this, true);
        SnowCloudApplication.INSTANCE.init(this);

        //设置程序App生命周期
        SnowCloudApplication.INSTANCE.setApplicationCycleLife(this);
        //监听网络变化
        SnowCloudApplication.INSTANCE.monitorNetwork(this);
        SnowXLog.writeFileLog(MyApplication.class, "app初始化", SnowCloudApplication.INSTANCE.isOpenDebugLog);
        Log.d("ht=====", SnowCloudApplication.INSTANCE.getLogCachePath());

        // The callback only logs the four configuration values it reports.
        SnowCloudApplication.INSTANCE.getVpnConfig(new SnowVpnConfigCallBack() {
            @Override
            public void onConfig(SnowVpnConfig vpnConfig) {
                Log.e("", "打印值:" + "config.getGetwayAddress():" + vpnConfig.getGetwayAddress() + ",config.getPortalAddress():" + vpnConfig.getPortalAddress() + ",config.getTcpPort():" + vpnConfig.getTcpPort() + ",config.getVpnProtocol():" + vpnConfig.getVpnProtocol());
            }
        });
    }

}
