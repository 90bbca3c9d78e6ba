/*
 * Serializable value object that carries the settings of one call: channel, credentials, names,
 * layout string, API server, a message JSON string and several boolean mode flags. It is plain
 * data: every member is a getter or setter with no checks. Strings stay null and flags stay false
 * until set.
 */
package com.selbemex.entities;

import java.io.Serializable;

/**
 * Serializable, so an instance can travel wherever Java serialization is used; every field is a
 * String or boolean and serializes without extra work.
 */
public class Call implements Serializable {
    private String channel;
    private String password;
    private String nickname;
    private String account;
    private String checkDup;
    private String clayout;
    /**
     * The boolean flags start as false, so an unset Call counts as not host, not P2P, not call-out
     * and not hidden.
     */
    private boolean hideMe;
    private boolean isHost;
    private boolean isP2P;
    private boolean isCallOut;
    private boolean isShitongPlatform;
    private String callName;
    private String msgJson;
    private String apiServer;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCheckDup() {
        return checkDup;
    }

    public void setCheckDup(String checkDup) {
        this.checkDup = checkDup;
    }

    public String getClayout() {
        return clayout;
    }

    public void setClayout(String clayout) {
        this.clayout = clayout;
    }

    public boolean isHideMe() {
        return hideMe;
    }

    public void setHideMe(boolean hideMe) {
        this.hideMe = hideMe;
    }

    public boolean isHost() {
        return isHost;
    }

    /**
     * The boolean fields with an "is" prefix get setters without it, such as setHost and setP2P,
     * while their getters keep the field name.
     */
    public void setHost(boolean host) {
        isHost = host;
    }

    public boolean isP2P() {
        return isP2P;
    }

    public void setP2P(boolean p2P) {
        isP2P = p2P;
    }

    public boolean isCallOut() {
        return isCallOut;
    }

    public void setCallOut(boolean callOut) {
        isCallOut = callOut;
    }

    public String getCallName() {
        return callName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    /**
     * Returns the JSON text exactly as stored; nothing here parses or validates it.
     */
    public String getMsgJson() {
        return msgJson;
    }

    public void setMsgJson(String msgJson) {
        this.msgJson = msgJson;
    }

    public boolean isShitongPlatform() {
        return isShitongPlatform;
    }

    public void setShitongPlatform(boolean shitongPlatform) {
        isShitongPlatform = shitongPlatform;
    }

    public String getApiServer() {
        return apiServer;
    }

    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }
}
