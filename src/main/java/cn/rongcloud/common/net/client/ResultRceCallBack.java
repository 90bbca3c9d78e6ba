/*
 * Adapts Retrofit's callback for endpoints whose payload is wrapped in BaseRceResult. onResponse
 * unwraps the body and gives subclasses either the inner result or an ErrorCodeResult. A business
 * code of 10000 counts as success. Any other code, a non-2xx HTTP status or a null response goes
 * to onError, and is then logged and passed to SentryReportUtil together with the request's
 * method, path and body. Transport failures reach onError with code 999 but are not reported.
 */
package cn.rongcloud.common.net.client;

import android.util.Log;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 后台返回数据外层套了一层，需要外面在包一层
 */
public abstract class ResultRceCallBack<T> implements Callback<BaseRceResult<T>> {

    @Override
    public void onResponse(Call<BaseRceResult<T>> call, Response<BaseRceResult<T>> response) {
        if (response == null) {
            onError(ErrorCodeResult.valueOf(999, ""));
            //防止response为空
            reportErrorMessage(call.request(), 999, "");
            return;
        }
        if (response.isSuccessful()) {
            final BaseRceResult<T> result = response.body();
            // 10000 is the only success code. For any other code the whole BaseRceResult, not just
            // its message, is passed as errMsg, so the report shows the full response as JSON.
            if (result.getCode() == 10000) {
                onResponse(result.getResult());
            } else {
                onError(ErrorCodeResult.valueOf(result.getCode(), result.getMsg()));
                reportErrorMessage(call.request(), result.getCode(), result);
            }
        } else {
            onError(ErrorCodeResult.valueOf(response.code(), response.message()));
            reportErrorMessage(call.request(), response.code(), response.message());
        }
    }

    @Override
    public void onFailure(Call<BaseRceResult<T>> call, Throwable t) {
        onError(ErrorCodeResult.valueOf(999, t.getMessage()));
    }

    public abstract void onResponse(T response);

    public abstract void onError(ErrorCodeResult errorCodeResult);


    /**
     * Writes the request body into an okio Buffer and decodes it with the Content-Type charset, or
     * with UTF-8 when none is declared. requestDetail stays empty for requests without a body,
     * such as GET. Any Exception is caught and only logged, so a failure while reporting does not
     * propagate into Retrofit's callback after onError has already run.
     */
    private void reportErrorMessage(Request request, int errCode, Object errMsg) {
        try {
            Charset charset = StandardCharsets.UTF_8;
            String requestDetail = "";
            HttpUrl url = request.url();
            RequestBody body = request.body();
            if (body != null) {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    charset = contentType.charset(charset);
                }
                if (null != charset) {
                    requestDetail = String.format("发送请求 : method：%s   url：%s   body：%s", request.method(), request.url().uri().getPath(), buffer.readString(charset));
                }
            }
            // Gson serializes whatever errMsg is: a String becomes a quoted JSON string, and a
            // BaseRceResult becomes its full object form.
            String responseData = new Gson().toJson(errMsg);
            String errorDetail = requestDetail + "\n" + String.format("收到响应 :%s   body：%s", errCode, responseData);
            SLog.e("Teams-HttpRequest", "reportErrorMessage", errorDetail, true);
            SentryReportUtil.getInstance().reportNetworkError(url.toString(), errCode, responseData);
        } catch (Exception e) {
            Log.e("ResultRceCallBack", "reportErrorMessage解析异常");
        }
    }


}
