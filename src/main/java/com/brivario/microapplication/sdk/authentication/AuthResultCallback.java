/*
 * Receives the outcome of JSAPIAuth.startAuthAsyn, either the decrypted app key on success or an
 * ErrorCode on failure.
 */
package com.brivario.microapplication.sdk.authentication;

import com.brivario.microapplication.sdk.openapi.ErrorCode;

public interface AuthResultCallback {
    void onSuccess(String appKey);

    void onFail(ErrorCode errorCode);
}
