/*
 * Single notice the token service sends when the stored tokens can no longer be used or renewed.
 */
package com.quavetia.vpnclient.sdk.service;

public interface SnowCloudServiceCallback {
    void tokenInvalid();
}
