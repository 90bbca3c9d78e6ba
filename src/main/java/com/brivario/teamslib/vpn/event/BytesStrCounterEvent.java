/*
 * Traffic event that carries one string, stored as given by the constructor.
 */
package com.brivario.teamslib.vpn.event;

/**
 * 流量
 */
public class BytesStrCounterEvent extends BaseVpnPageEvent {
    public String string;
    public BytesStrCounterEvent(String allBytesString) {
        this.string = allBytesString;
    }
}
