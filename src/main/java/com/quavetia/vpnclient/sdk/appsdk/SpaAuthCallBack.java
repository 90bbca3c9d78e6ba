/*
 * Reports a result: a response on success, or code and message.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public interface SpaAuthCallBack {

    void onSuccess(SpaAuthResponse spaAuthResponse);

    void onFailure(int errormessage, String message);
}
