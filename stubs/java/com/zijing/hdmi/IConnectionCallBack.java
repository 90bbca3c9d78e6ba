// Stand-in for the ZJ HDMI device library's com.zijing.hdmi.IConnectionCallBack (not served): events of a
// connection to the encoder; signalChannel tells the control channel from the media channel.
package com.zijing.hdmi;

public interface IConnectionCallBack {

    void onConnected(boolean signalChannel);

    void onDisconnect(boolean signalChannel);

    void onRevMsg(byte[] data, boolean signalChannel);
}
