// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.core.AsyncHonorCallback (not served): passes the
// first result or error, and only the first, to the callback on the given executor.
package com.qihoo360.ld.sdk.oaid.core;

import com.qihoo360.ld.sdk.oaid.HonorOAIDInfoCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncHonorCallback implements HonorOAIDInfoCallback {

    private final HonorOAIDInfoCallback mCallback;
    private final ExecutorService mExecutor;
    private final AtomicBoolean mDone = new AtomicBoolean();

    public AsyncHonorCallback(HonorOAIDInfoCallback callback, ExecutorService executor) {
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public void onOAIDGetComplete(boolean isSupported, String oaid, boolean isHonorSdkSupported, String honorSdkOaid) {
        if (mCallback != null && mDone.compareAndSet(false, true)) {
            mExecutor.execute(() -> mCallback.onOAIDGetComplete(isSupported, oaid, isHonorSdkSupported, honorSdkOaid));
        }
    }

    @Override
    public void onOAIDGetError(boolean isSupported, int errorCode, Exception e) {
        if (mCallback != null && mDone.compareAndSet(false, true)) {
            mExecutor.execute(() -> mCallback.onOAIDGetError(isSupported, errorCode, e));
        }
    }
}
