/*
 * Callback pair reporting either a failure code or a boolean success result.
 */
package cn.rongcloud.common.net.client;

/**
 * 结果回调
 *
 */
public interface BooleanResultCallback {
    void onFail(ErrorCodeResult errorCode);

    void onSuccess(boolean isSuccess);
}
