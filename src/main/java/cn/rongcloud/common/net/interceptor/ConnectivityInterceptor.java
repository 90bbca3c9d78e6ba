package cn.rongcloud.common.net.interceptor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.common.ContextManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a request at once, with NoConnectivityException, when the device has no connected
 * network, instead of letting it wait for a connect timeout.
 */
public class ConnectivityInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!isConnected(ContextManager.getContext())) {
            throw new NoConnectivityException();
        }
        return chain.proceed(chain.request());
    }

    private static boolean isConnected(Context context) {
        if (context == null) {
            // Without a context the state cannot be read, so the request is let through.
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static class NoConnectivityException extends IOException {
        public NoConnectivityException() {
            super("No network connection");
        }
    }
}
