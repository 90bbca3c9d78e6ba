/*
 * Speed event that carries one string, stored as given by the constructor.
 */
package com.brivario.teamslib.vpn.event;

/**
 * 网速
 */
public class SpeedCounterEvent extends BaseVpnPageEvent {
    public String string;
    public SpeedCounterEvent(String increaseByteString) {
        this.string = increaseByteString;
    }
}
