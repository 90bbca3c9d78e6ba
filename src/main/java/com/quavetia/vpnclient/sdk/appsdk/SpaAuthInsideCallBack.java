/*
 * Two-method callback signalling success or failure, carrying no data.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public interface SpaAuthInsideCallBack {

    void onSuccess();

    void onFailure();
}
