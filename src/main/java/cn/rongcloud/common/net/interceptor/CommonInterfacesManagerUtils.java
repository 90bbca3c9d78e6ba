package cn.rongcloud.common.net.interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the business code of every app-server response (as read by AuthInterceptor) to the
 * listeners, so that the data layer can react to an expired login wherever the request was made.
 */
public class CommonInterfacesManagerUtils {

    private final List<ResponseCodeListener> responseCodeListeners = new CopyOnWriteArrayList<>();

    private CommonInterfacesManagerUtils() {
    }

    private static class Holder {
        private static final CommonInterfacesManagerUtils INSTANCE = new CommonInterfacesManagerUtils();
    }

    public static CommonInterfacesManagerUtils getInstance() {
        return Holder.INSTANCE;
    }

    public void addResponseCodeListener(ResponseCodeListener listener) {
        if (listener != null && !responseCodeListeners.contains(listener)) {
            responseCodeListeners.add(listener);
        }
    }

    void notifyResponseCode(String code, String url) {
        for (ResponseCodeListener listener : responseCodeListeners) {
            listener.onResponseCode(code, url);
        }
    }

    public interface ResponseCodeListener {
        /**
         * @param code the "code" field of the response body, as text
         * @param url  the request URL
         */
        void onResponseCode(String code, String url);
    }
}
