/*
 * Wraps an HTTP response whose request path has a registered listener so that reading its body
 * reports download progress in whole percent. Callers register a listener under an encoded URL
 * path through the static methods. The interceptor looks the listener up once the response
 * arrives. The wrapped body then counts bytes as the consumer pulls them and calls the listener
 * only when the percentage changes. The listener map is static and shared by every instance.
 */
package io.rong.imkit.glide;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Tells how far picture downloads have come: put into the HTTP client that fetches pictures, it reports the
 * progress of each download whose address path has a listener.
 */
public class ProgressInterceptor implements Interceptor {

    /**
     * Keyed by encoded URL path, so requests that differ only in host or query string share one
     * listener. Nulls are filtered out before they reach the map, which as a ConcurrentHashMap
     * would reject a null key or value.
     */
    private static final Map<String, ProgressListener> LISTENERS = new ConcurrentHashMap<>();

    /** Listens to downloads of the address with this path. */
    public static void addListener(String path, ProgressListener listener) {
        if (path != null && listener != null) {
            LISTENERS.put(path, listener);
        }
    }

    /**
     * A null path is ignored because the concurrent map would throw on a null key.
     */
    public static void removeListener(String path) {
        if (path != null) {
            LISTENERS.remove(path);
        }
    }

    /** Drops every listener. */
    public static void clear() {
        LISTENERS.clear();
    }

    /**
     * The listener is looked up after the response headers arrive, so one registered while the
     * request was in flight is still used. A response with no listener or no body passes through
     * untouched.
     */
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ProgressListener listener = LISTENERS.get(chain.request().url().encodedPath());
        ResponseBody body = response.body();
        if (listener == null || body == null) {
            return response;
        }
        // Only the body is replaced; newBuilder keeps the status, headers and the rest of the
        // response.
        return response.newBuilder().body(new ProgressBody(body, listener)).build();
    }

    private static final class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource source;

        ProgressBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @NonNull
        @Override
        public BufferedSource source() {
            // Built lazily on the first call and reused after that, so every read goes through the
            // same byte counter and progress never restarts.
            if (source == null) {
                final long total = body.contentLength();
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long read;
                    private int lastProgress = -1;

                    @Override
                    public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                        long count = super.read(sink, byteCount);
                        if (count > 0) {
                            read += count;
                        }
                        // Progress is read*100/total, truncated: 500 of 2000 bytes gives 25. End
                        // of stream (-1) or a length below 1 gives 100, so a body of unknown
                        // length reports 100 on its first read.
                        int progress = count == -1 || total <= 0 ? 100 : (int) (100 * read / total);
                        // Only changes are reported, so many small reads within the same percent
                        // make one call. lastProgress starts at -1, so even 0 is reported once.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            listener.onProgress(progress);
                        }
                        return count;
                    }
                });
            }
            return source;
        }
    }
}
