/*
 * Receives page replies to native calls, possibly several before completion.
 */
package com.brivario.microapplication.sdk.web.jsbridge.service;

public interface OnReturnValue<T> {
    public void onValue(T retValue);
}
