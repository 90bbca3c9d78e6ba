package com.quavetia.vpnclient.sdk.model;

/**
 * Envelope of the management server's answers: code (200 for success), msg, and data.
 */
public class HttpResp<T> {
    public Integer code;
    public String msg;
    public T data;
}
