/*
 * Creates service objects through the Retrofit client classes and caches them in one lazily
 * created singleton that holds three separate maps: ordinary, Rce and no-SSL. Each create method
 * builds a key from the base URL and the class name and returns the cached object on a hit. On a
 * miss it builds a new client for that URL, then stores and returns its service. The default URLs
 * are read once, and the clear methods empty the maps so that the next request builds the service
 * again.
 */
package cn.rongcloud.common.net.kotlin;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.NewRetrofitClient;
import cn.rongcloud.common.net.client.NewRetrofitClientNoSSL;

import java.util.HashMap;

public class NetWorkManager {
    private static final String TAG = "NetWorkManager";
    private static final String defaultUrl;
    private static final String defaultRceUrl;

    static {
        // This runs once, when the class is loaded, so the no-argument create methods keep using
        // these addresses even if the server address changes later.
        defaultUrl = ServerAddressManager.getInstance().getServerAddress().getRceServer();
        defaultRceUrl = ServerAddressManager.getInstance().getServerAddress().getBaseServer();
    }

    // 按 baseUrl 和服务类缓存已创建的服务
    private final HashMap<String, Object> serviceMap = new HashMap<>();
    private final HashMap<String, Object> serviceRceMap = new HashMap<>();
    private final HashMap<String, Object> serviceNoSSLMap = new HashMap<>();

    private NetWorkManager() {
    }

    /**
     * The holder class delays construction until getInstance is first called, and JVM class
     * initialisation makes that construction happen only once.
     */
    private static class SingletonHolder {
        private static final NetWorkManager INSTANCE = new NetWorkManager();
    }

    public static NetWorkManager getInstance() {
        return SingletonHolder.INSTANCE;
    }


    protected <T> T createService(Class<T> clazz) {
        return createService(defaultUrl, clazz);
    }

    protected <T> T createNoSSLService(Class<T> clazz) {
        return createNoSSLService(defaultUrl, clazz);
    }

    protected <T> T createRceService(Class<T> clazz) {
        return createRceService(defaultRceUrl, clazz);
    }

    protected <T> T createRceService(String baseUrl, Class<T> clazz) {
        String cacheKey = generateCacheKey(baseUrl, clazz);
        // A hit skips building a new client. Each map has its own keys, so the same URL and class
        // can sit in all three caches at once.
        if (serviceRceMap.containsKey(cacheKey)) {
            return (T) serviceRceMap.get(cacheKey);
        }
        T service = (T) new NewRetrofitClient(baseUrl).createService(clazz);
        serviceRceMap.put(cacheKey, service);
        return service;
    }

    protected <T> T createService(String baseUrl, Class<T> clazz) {
        String cacheKey = generateCacheKey(baseUrl, clazz);
        if (serviceMap.containsKey(cacheKey)) {
            return (T) serviceMap.get(cacheKey);
        }
        T service = (T) new NewRetrofitClient(baseUrl).createService(clazz);
        serviceMap.put(cacheKey, service);
        return service;
    }

    protected <T> T createNoSSLService(String baseUrl, Class<T> clazz) {
        String cacheKey = generateCacheKey(baseUrl, clazz);
        if (serviceNoSSLMap.containsKey(cacheKey)) {
            return (T) serviceNoSSLMap.get(cacheKey);
        }
        // This works like the other lookups, but it builds the service with the no-SSL client
        // class and stores it only in its own map.
        T service = (T) new NewRetrofitClientNoSSL(baseUrl).createService(clazz);
        serviceNoSSLMap.put(cacheKey, service);
        return service;
    }

    /**
     * 生成缓存key
     */
    private <T> String generateCacheKey(String baseUrl, Class<T> clazz) {
        // For example, base URL "B" with class com.example.UserApi gives "B_com.example.UserApi".
        // A null base URL is joined as "null", while a null class throws NullPointerException.
        return baseUrl + "_" + clazz.getName();
    }

    /**
     * 清除指定的服务缓存
     * @param baseUrl 基础URL
     * @param clazz 服务类
     * @param <T> 服务类型
     */
    public <T> void clearServiceCache(String baseUrl, Class<T> clazz) {
        String cacheKey = generateCacheKey(baseUrl, clazz);
        serviceMap.remove(cacheKey);
        serviceRceMap.remove(cacheKey);
        serviceNoSSLMap.remove(cacheKey);
    }

    /**
     * 清除所有服务缓存
     */
    public void clearAllCache() {
        serviceMap.clear();
        serviceRceMap.clear();
        serviceNoSSLMap.clear();
    }

    /**
     * 清除普通服务和融云服务缓存，下次获取时重新创建
     */
    public void rebuildPinnedServices() {
        // This leaves the no-SSL cache in place, unlike clearAllCache.
        serviceMap.clear();
        serviceRceMap.clear();
    }

    /**
     * 获取缓存统计信息
     * @return 缓存统计信息
     */
    public String getCacheStats() {
        return String.format("普通服务缓存: %d, 融云服务缓存: %d, 无SSL服务缓存: %d",
                serviceMap.size(), serviceRceMap.size(), serviceNoSSLMap.size());
    }
}
