/*
 * Traffic event that carries one string, stored as given by the constructor.
 */
package com.brivario.teamslib.vpn.event;

/**
 * 流量
 */
public class BytesCounterEvent extends BaseVpnPageEvent {
    public String string;
    public BytesCounterEvent(String increaseByteString) {
        this.string = increaseByteString;
    }
}
