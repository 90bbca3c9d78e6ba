// Stand-in for the vivo push SDK's com.vivo.push.restructure.request.IPushRequestCallback (not served): the answer
// to a request.
package com.vivo.push.restructure.request;

public interface IPushRequestCallback<T> {

    void onSuccess(T result);

    void onError(int errorCode);
}
