package cn.rongcloud.common.net.interceptor;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the business code of each JSON response and reports it through
 * CommonInterfacesManagerUtils, where the data layer turns login-expired codes (no login,
 * unauthorized, gateway token invalid, …) into a re-login. The response itself is passed on
 * unchanged.
 */
public class AuthInterceptor implements Interceptor {

    private static final String TAG = "AuthInterceptor";
    private static final long MAX_PEEK_BODY_SIZE = 1024L * 1024L;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            return response;
        }
        MediaType mediaType = body.contentType();
        if (mediaType != null && !"json".equals(mediaType.subtype())) {
            return response;
        }
        try {
            // peekBody copies the body, so the caller can still read the whole response.
            String text = response.peekBody(MAX_PEEK_BODY_SIZE).string();
            JsonElement element = JsonParser.parseString(text);
            if (element != null && element.isJsonObject()) {
                JsonObject jsonObject = element.getAsJsonObject();
                JsonElement code = jsonObject.get("code");
                // Only numeric codes are reported; the listeners read them as numbers.
                if (code != null && code.isJsonPrimitive() && code.getAsJsonPrimitive().isNumber()) {
                    CommonInterfacesManagerUtils.getInstance()
                            .notifyResponseCode(code.getAsString(), request.url().toString());
                }
            }
        } catch (Exception e) {
            // A body that is not a JSON object carries no code to report.
            SLog.d("Teams-HttpRequest", TAG, "no code in response of " + request.url() + ": " + e.getMessage());
        }
        return response;
    }
}
