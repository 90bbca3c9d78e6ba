/*
 * Checks four things in order: a server address is configured, a port is configured, the device
 * has a network connection, and the server answers a ping. The first stage that fails is reported
 * to the callback with a status code; if all pass, onSuccess is called. The ping is started only
 * from inside the connectivity callback, so it never runs while the device is offline.
 */
package com.quavetia.vpnclient.sdk.appsdk;

import com.quavetia.vpnclient.sdk.LocalStorage;
import com.quavetia.vpnclient.sdk.util.STNetWorkUtils;

import java.io.IOException;

public enum SnowTechSDK {
    INSTANCE;

    //检测网络: 先检测网络是否连接，再检测服务器是否可以访问
    public void checkNetwork(STNetworkCheckCallBack networkCheckCallBack) throws IOException {
        // Configuration is checked before any network call. An empty address reports 104 and a
        // zero port reports 105, and each returns at once.
        if (LocalStorage.authServer.isEmpty()) {
            networkCheckCallBack.onFailure(104, "服务器地址不能为空，请先配置服务器地址");
            return;
        }
        if (LocalStorage.authPort == 0) {
            networkCheckCallBack.onFailure(105, "服务器端口号不能为空，请先配置服务器端口号");
            return;
        }
        //判断是否网络正常:
        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean isAvailable) {
                // Offline reports 102 and skips the ping. Online goes on to ping
                // LocalStorage.authServer, where false reports 103 and true calls onSuccess.
                if (!isAvailable){
                    networkCheckCallBack.onFailure(102,"网络未连接");
                }else {
                    //判断服务器是否可以访问:
                    STNetWorkUtils.isNetWorkAvailableOfPing(LocalStorage.authServer, new Comparable<Boolean>() {
                        @Override
                        public int compareTo(Boolean hasPing) {
                            if (hasPing){
                                networkCheckCallBack.onSuccess();

                            }else {
                                networkCheckCallBack.onFailure(103,"服务器无法访问");

                            }
                            return 0;
                        }
                    });
                }
                // Each anonymous compareTo returns 0 whatever the result; the outcome reaches the
                // caller only through networkCheckCallBack.
                return 0;
            }
        });

    }

}
