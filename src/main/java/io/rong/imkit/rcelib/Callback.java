/*
 * Delivers an async result: the value to onSuccess, or an RceErrorCode to onFail.
 */
package io.rong.imkit.rcelib;

import io.rong.imkit.RceErrorCode;

public interface Callback<T> {
    void onSuccess(T t);

    void onFail(RceErrorCode errorCode);
}
