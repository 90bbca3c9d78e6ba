/*
 * Single-method callback with no arguments and no result.
 */
package com.quavetia.vpnclient.sdk.util;

/**
 * 通知
 */
public interface Notify {
    void callback();
}
