package com.quavetia.vpnclient.sdk.auth;

/**
 * Reconnect bookkeeping of the management channel, shared by every MgmChannel: the time of the
 * last listener exception and the start of the current 3-minute retry window (ms since the epoch,
 * 0 before the first use), and the number of retries made in that window.
 */
public enum MgmChannelExtention {
    INSTANCE;

    public long snowCurrentMilliStamp;
    public long networkReconnectBeginTime;
    public int networkConnectSuccessReNum;
}
