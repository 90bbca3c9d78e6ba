package cn.rongcloud.common.net.client;

import cn.rongcloud.common.util.log.SLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Unwraps a gateway reply (BaseResult): code 0 hands data to onResponse, any other code, an HTTP
 * error or a failed call goes to onError.
 */
public abstract class ResultCallBack<T> implements Callback<BaseResult<T>> {

    private static final int SUCCESS_CODE = 0;

    @Override
    public void onResponse(Call<BaseResult<T>> call, Response<BaseResult<T>> response) {
        if (response == null) {
            onError(ErrorCodeResult.valueOf(999, ""));
            return;
        }
        if (!response.isSuccessful()) {
            onError(ErrorCodeResult.valueOf(response.code(), response.message()));
            return;
        }
        BaseResult<T> result = response.body();
        if (result == null) {
            onError(ErrorCodeResult.RESPONSE_NULL);
            return;
        }
        if (result.getCode() == SUCCESS_CODE) {
            onResponse(result.getData());
        } else {
            SLog.e("Teams-HttpRequest", "ResultCallBack", call.request().url() + " code:" + result.getCode()
                    + " msg:" + result.getMsg());
            onError(ErrorCodeResult.valueOf(result.getCode(), result.getMsg()));
        }
    }

    @Override
    public void onFailure(Call<BaseResult<T>> call, Throwable t) {
        onError(ErrorCodeResult.valueOf(999, t.getMessage()));
    }

    public abstract void onResponse(T response);

    public abstract void onError(ErrorCodeResult errorCodeResult);
}
