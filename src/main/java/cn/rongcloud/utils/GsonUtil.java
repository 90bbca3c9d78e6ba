/*
 * Lazily created singleton that wraps one Gson instance shared by all callers.
 */
package cn.rongcloud.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * 全局共用的 Gson 序列化/反序列化入口。
 */
public class GsonUtil {

    private final Gson gson = new Gson();

    /**
     * Holder is loaded, and INSTANCE built, on the first getInstance call; class initialisation
     * makes this thread-safe without locking.
     */
    private static class Holder {
        private static final GsonUtil INSTANCE = new GsonUtil();
    }

    private GsonUtil() {
    }

    public static GsonUtil getInstance() {
        return Holder.INSTANCE;
    }

    public String objToJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * 解析失败时返回 null。
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        // Only JsonSyntaxException (malformed JSON or a type mismatch) becomes null; any other
        // exception from Gson still propagates to the caller.
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 泛型类型（如 List&lt;X&gt;）的解析，失败时返回 null。
     */
    public <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
}
