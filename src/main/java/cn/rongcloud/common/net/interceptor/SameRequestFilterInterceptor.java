/*
 * Deduplicates requests per cache key using three maps guarded by the interceptor's own monitor:
 * one lock object per key, the kept answers, and the number of calls currently using each key. A
 * call registers on its key, then holds that key's lock while it checks the cache. On a miss it
 * sends the request and stores a 2xx body, so a repeat blocked on the same lock finds that answer
 * once it gets in. The finally block unregisters the call and drops the key's lock once no call
 * uses it and no answer is kept.
 */
package cn.rongcloud.common.net.interceptor;

import cn.rongcloud.common.util.log.SLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Answers a request that repeats one just made (same cache key, see IConfig.generateCacheKey)
 * with the earlier answer instead of sending it again. A repeat that arrives while the first is
 * still running waits for it. Answers are kept for IConfig.responseCacheTimeInMills after they
 * arrive; only 2xx answers are kept. Requests IConfig.shouldFilter refuses always go out.
 */
public class SameRequestFilterInterceptor implements Interceptor {

    private static final String TAG = "SameRequestFilter";

    private boolean debug;
    private boolean enable;
    private IConfig config;

    /**
     * Read and written only inside synchronized (this); a key keeps its lock while an answer is
     * kept for it, so later repeats queue on the same object.
     */
    private final Map<String, Object> runningLocks = new HashMap<>();
    private final Map<String, CachedResponse> responseCache = new HashMap<>();
    /**
     * Counts calls between registration and the finally block. A lock is not removed while this is
     * positive; otherwise a waiting call and a newcomer would hold different locks and both send
     * the request.
     */
    private final Map<String, Integer> lockUsers = new HashMap<>();

    /**
     * Returns this for chaining; until it is called with enable true and a non-null config, every
     * request passes straight through.
     */
    public SameRequestFilterInterceptor config(boolean debug, boolean enable, IConfig config) {
        this.debug = debug;
        this.enable = enable;
        this.config = config;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!enable || config == null || !config.shouldFilter(request.url().toString())) {
            return chain.proceed(request);
        }
        String key = config.generateCacheKey(request);
        Object lock;
        // The key lock is taken only after this monitor is released, and this monitor is only
        // taken briefly inside a key lock, so the two never wait on each other.
        synchronized (this) {
            pruneExpired(key);
            lock = runningLocks.get(key);
            if (lock == null) {
                lock = new Object();
                runningLocks.put(key, lock);
            }
            Integer users = lockUsers.get(key);
            lockUsers.put(key, users == null ? 1 : users + 1);
        }
        try {
            synchronized (lock) {
                CachedResponse cached;
                synchronized (this) {
                    cached = responseCache.get(key);
                    // The test is strictly greater: with a cache time of 3000 ms, an answer kept
                    // at t=0 still serves a repeat at t=3000 and is dropped at t=3001.
                    if (cached != null && System.currentTimeMillis() - cached.time > config.responseCacheTimeInMills()) {
                        responseCache.remove(key);
                        cached = null;
                    }
                }
                if (cached != null) {
                    if (debug) {
                        SLog.d("Teams-HttpRequest", TAG, "same request answered from cache: " + request.url());
                    }
                    return cached.toResponse(request);
                }
                // Sent while holding the key lock, so repeats of this key wait here instead of
                // going out in parallel.
                Response response = chain.proceed(request);
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    return response;
                }
                MediaType contentType = body.contentType();
                // Reading the bytes consumes the body, so the caller gets a new body built from
                // them, and the same bytes back each later copy made by toResponse.
                byte[] bytes = body.bytes();
                synchronized (this) {
                    responseCache.put(key, new CachedResponse(response, contentType, bytes));
                }
                return response.newBuilder().body(ResponseBody.create(bytes, contentType)).build();
            }
        } finally {
            synchronized (this) {
                // Never null here, since this call counted itself in before the try.
                int users = lockUsers.get(key) - 1;
                if (users == 0) {
                    lockUsers.remove(key);
                    if (!responseCache.containsKey(key)) {
                        runningLocks.remove(key);
                    }
                } else {
                    lockUsers.put(key, users);
                }
            }
        }
    }

    /**
     * Drops the kept answers (and their locks when no request uses them) that are older than the cache time, except the
     * one of the current key, which is checked under its own lock.
     */
    private void pruneExpired(String currentKey) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, CachedResponse>> iterator = responseCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CachedResponse> entry = iterator.next();
            if (!entry.getKey().equals(currentKey)
                    && now - entry.getValue().time > config.responseCacheTimeInMills()) {
                iterator.remove();
                if (!lockUsers.containsKey(entry.getKey())) {
                    runningLocks.remove(entry.getKey());
                }
            }
        }
    }

    public interface IConfig {
        /**
         * @return false for a URL whose repeats must always be sent
         */
        boolean shouldFilter(String url);

        String generateCacheKey(Request request);

        long responseCacheTimeInMills();
    }

    private static class CachedResponse {
        private final Response response;
        private final MediaType contentType;
        private final byte[] body;
        private final long time = System.currentTimeMillis();

        CachedResponse(Response response, MediaType contentType, byte[] body) {
            this.response = response;
            this.contentType = contentType;
            this.body = body;
        }

        /**
         * Rebuilds from the stored response with the asking request and a fresh body over the kept
         * bytes, because the stored response's own body was already consumed.
         */
        Response toResponse(Request request) {
            return response.newBuilder()
                    .request(request)
                    .body(ResponseBody.create(body, contentType))
                    .build();
        }
    }
}
