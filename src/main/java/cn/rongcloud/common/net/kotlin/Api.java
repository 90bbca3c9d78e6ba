/*
 * Static entry points that get network service objects by handing every call to the NetWorkManager
 * singleton. Each pair of methods picks one client family (ordinary, Rce or no-SSL). The
 * one-argument form uses the manager's default base URL, and the manager caches results, so
 * repeated calls with the same URL and class return the same object.
 */
package cn.rongcloud.common.net.kotlin;

/**
 * 描述: api对象
 */
public class Api {
    public static <T> T service(Class<T> clazz) {
        return NetWorkManager.getInstance().createService(clazz);
    }

    public static <T> T service(String baseUrl, Class<T> clazz) {
        return NetWorkManager.getInstance().createService(baseUrl, clazz);
    }

    public static <T> T serviceRce(Class<T> clazz) {
        return NetWorkManager.getInstance().createRceService(clazz);
    }

    public static <T> T serviceRce(String baseUrl, Class<T> clazz) {
        return NetWorkManager.getInstance().createRceService(baseUrl, clazz);
    }

    public static <T> T serviceNoSSL(Class<T> clazz) {
        return NetWorkManager.getInstance().createNoSSLService(clazz);
    }

    public static <T> T serviceNoSSL(String baseUrl, Class<T> clazz) {
        return NetWorkManager.getInstance().createNoSSLService(baseUrl, clazz);
    }

    // ==================== 缓存管理方法 ====================

    /**
     * 不执行任何操作
     * @param baseUrl 服务基础URL
     * @param clazz 服务类
     * @param <T> 服务类型
     */
    public static <T> void clearServiceCache(String baseUrl, Class<T> clazz) {
    }
}
