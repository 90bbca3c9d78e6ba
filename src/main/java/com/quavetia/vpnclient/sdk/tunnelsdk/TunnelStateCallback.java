package com.quavetia.vpnclient.sdk.tunnelsdk;

/**
 * Events arrive on the main looper. Registered listeners get them first, then the callback passed
 * to startTunnel.
 */
public interface TunnelStateCallback {
    void onConnected();//已连接

    void onConnecting();//正在连接中

    void onFailed(int code, String reason);//连接失败

    void Reconnecting();    //正在重新连接

    void Reconnected();     // 已重新连接

    void DisConnected();    //隧道断开连接

    /**
     * Raw byte counts; onPrettyBytesCounter receives preformatted strings with units.
     */
    void onBytesCounter(long inByte, long outByte);     //字节总流量   long   数值型

    void onPrettyBytesCounter(String inByte, String outByte);     //字节总流量  直接展示拼写好的带单位的值 B KB..

    void onSpeedCounter(String inSpeed, String outSpeed);     //网速

}
