package com.quavetia.vpnclient.sdk.tunnelsdk;

/**
 * Set only by SnowCloudTunnel, which holds null until the first start or stop.
 */
public enum TunnelState {
    Connected,   //已连接
    Connecting,  //正在连接中
    Disconnected, //阶段性已断开连接
    Failed,       //连接失败
    Reconnecting,    //正在重新连接
    Reconnected;     //已重新连接
}
