// Stand-in for okhttputils' com.zhy.http.okhttp.request.RequestCall: one request ready to run, which can be
// cancelled.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;

public class RequestCall {

    private final Request mRequest;
    private final int mId;
    private Call mCall;

    public RequestCall(Request request, int id) {
        mRequest = request;
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public synchronized Call getCall() {
        if (mCall == null) {
            mCall = OkHttpUtils.getInstance().getOkHttpClient().newCall(mRequest);
        }
        return mCall;
    }

    @SuppressWarnings("rawtypes")
    public void execute(Callback callback) {
        OkHttpUtils.getInstance().execute(this, callback);
    }

    /**
     * Unlike okhttputils, which cancels only a call already made, this makes the call first.
     */
    public void cancel() {
        getCall().cancel();
    }
}
