/*
 * Generic result callback. Both failure forms default to no-ops, so implementers override only the
 * form they need.
 */
package com.brivario.microapplication.sdk.plugin;

import com.brivario.microapplication.sdk.openapi.ErrorCode;

public interface IPluginCallback<T> {

    void onSuccess(T obj);

    default void onFail(ErrorCode errorCode) {}

    default void onFail(int errorCode, String errorMessage) {}
}
