// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.core.AsyncOaidCallback (not served): passes the
// first result or error, and only the first, to the callback on the given executor.
package com.qihoo360.ld.sdk.oaid.core;

import com.qihoo360.ld.sdk.oaid.OAIDInfoCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncOaidCallback implements OAIDInfoCallback {

    private final OAIDInfoCallback mCallback;
    private final ExecutorService mExecutor;
    private final AtomicBoolean mDone = new AtomicBoolean();

    public AsyncOaidCallback(OAIDInfoCallback callback, ExecutorService executor) {
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public void onOAIDGetComplete(boolean isSupported, String oaid) {
        if (mCallback != null && mDone.compareAndSet(false, true)) {
            mExecutor.execute(() -> mCallback.onOAIDGetComplete(isSupported, oaid));
        }
    }

    @Override
    public void onOAIDGetError(boolean isSupported, int errorCode, Exception e) {
        if (mCallback != null && mDone.compareAndSet(false, true)) {
            mExecutor.execute(() -> mCallback.onOAIDGetError(isSupported, errorCode, e));
        }
    }
}
