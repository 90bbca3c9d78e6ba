/*
 * Serializable holder for one app token string, set through the constructor.
 */
package com.brivario.teamslib.vpn.yunshu;

import java.io.Serializable;

public class OtherLoginInfoBody implements Serializable{
    public String appToken;

    public OtherLoginInfoBody(String appToken) {
        this.appToken = appToken;
    }
}
