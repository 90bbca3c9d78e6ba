/*
 * Generic async callback delivering either a result or an RceErrorCode.
 */
package cn.rongcloud.rce.lib;

import cn.rongcloud.rce.lib.net.RceErrorCode;

/**
 * RCE 异步回调
 */
public interface Callback<T> {
    void onSuccess(T data);

    void onFail(RceErrorCode errorCode);
}
