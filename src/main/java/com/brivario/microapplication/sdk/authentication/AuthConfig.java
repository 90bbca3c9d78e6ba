/*
 * Plain holder for the parameters of one JS API authorization request; all fields are public and
 * the constructor stores them without checks. JSAPIAuth.startAuthAsyn reads only appKey and
 * accessToken, and fails when either is empty or the whole object is null.
 */
package com.brivario.microapplication.sdk.authentication;

import java.util.List;

public class AuthConfig {
    public String appId;
    public String timeStamp;
    public String nonceStr;
    public String sign;
    public List<String> jsApiList;
    public String appKey;
    public String accessToken;
    public String hostname;

    public AuthConfig(
            String appId,
            String timeStamp,
            String nonceStr,
            String sign,
            List<String> jsApiList,
            String appKey,
            String accessToken,
            String hostname) {
        this.appId = appId;
        this.timeStamp = timeStamp;
        this.nonceStr = nonceStr;
        this.sign = sign;
        // The caller's list is stored as passed, so later changes to it show here.
        this.jsApiList = jsApiList;
        this.appKey = appKey;
        this.accessToken = accessToken;
        this.hostname = hostname;
    }

    /**
     * Lists all eight fields in declaration order; null values print as null, and the list prints
     * through its own toString.
     */
    @Override
    public String toString() {
        return "AuthConfig{" +
                "appId='" + appId + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", nonceStr='" + nonceStr + '\'' +
                ", sign='" + sign + '\'' +
                ", jsApiList=" + jsApiList +
                ", appKey='" + appKey + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", hostname='" + hostname + '\'' +
                '}';
    }
}
