/*
 * Async native APIs reply through this: complete ends the call, while setProgressData sends
 * interim values.
 */
package com.brivario.microapplication.sdk.web.jsbridge.service;

/**
 * js调native,不等待,设置数据
 * @param <T>
 */
public interface CompletionHandler<T> {
    public void complete();

    public void complete(T retValue);

    public void setProgressData(T value);
}
