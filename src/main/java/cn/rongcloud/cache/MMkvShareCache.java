/*
 * Implements ITeamsCache over one MMKV instance opened in multi-process mode. Writes are
 * synchronized on the instance and reads are not. Each getter without a default delegates to its
 * overload with 0, false, "", a new empty set or null. Separately, putTypedValue and getTypedValue
 * store a supported value as a Java-serialized MMKVTypedValue under key + "_type", so those
 * entries never collide with the plain key that the other methods use.
 */
package cn.rongcloud.cache;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class MMkvShareCache implements ITeamsCache {
    private static final String TAG = "MMkvShareCache";

    private final MMKV mmkv;

    /**
     * The constructor is package-private, so instances come from this package. The MMKV ID appends
     * the package name, for example name "teams_sp" in package "a.b" gives "teams_sp_a.b", and
     * multi-process mode lets several processes of the app open the same file.
     */
    MMkvShareCache(Context context, String name) throws Exception {
        Log.d(TAG, "环境变量mergeSpToMMKV MMkvShareCache: name:" + name);
        mmkv = MMKV.mmkvWithID(name + "_" + context.getPackageName(), MMKV.MULTI_PROCESS_MODE);
    }

    @Override
    public synchronized void putParcelable(String key, Parcelable value) {
        // The value is written as parcel bytes, and getParcelable needs the matching class to
        // decode them.
        mmkv.encode(key, value);
    }

    @Override
    public synchronized void putString(String key, String value) {
        Log.d(TAG, "环境变量putString: key：" + key);
        mmkv.putString(key, value);
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        mmkv.putBoolean(key, value);
    }

    @Override
    public synchronized void putInt(String key, int value) {
        mmkv.putInt(key, value);
    }

    @Override
    public synchronized void putDouble(String key, double value) {
        mmkv.encode(key, value);
    }

    @Override
    public synchronized void putStringSet(String key, Set<String> value) {
        mmkv.encode(key,value);
    }

    @Override
    public synchronized void putLong(String key, long value) {
        mmkv.putLong(key, value);
    }

    @Override
    public synchronized void putFloat(String key, float value) {
        mmkv.putFloat(key, value);
    }

    /**
     * Takes a boxed Long and unboxes it for MMKV, so the value must not be null. A call with a
     * primitive long resolves to the interface overload, and a Long object resolves to this one.
     */
    public synchronized void putLong(String key, Long value) {
        mmkv.putLong(key, value);
    }

    @Override
    public String getString(String key) {
        return getString(key, "");
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mmkv.getString(key, defaultValue);
    }

    @Override
    public <T extends Parcelable> T getParcelable(String key, Class<T> tClass) {
        return getParcelable(key, tClass, null);
    }

    @Override
    public <T extends Parcelable> T getParcelable(String key, Class<T> tClass, T defaultValue) {
        return mmkv.decodeParcelable(key, tClass, defaultValue);
    }

    @Override
    public long getLong(String key) {
        return getLong(key, 0);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return mmkv.getLong(key, defaultValue);
    }

    @Override
    public int getInt(String key) {
        return getInt(key, 0);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return mmkv.getInt(key, defaultValue);
    }

    @Override
    public double getDouble(String key) {
        return getDouble(key, 0.0d);
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        return mmkv.decodeDouble(key, defaultValue);
    }

    @Override
    public float getFloat(String key) {
        return getFloat(key, 0.0F);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return mmkv.getFloat(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key) {
        return getBoolean(key,false);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return mmkv.getBoolean(key, defaultValue);
    }

    @Override
    public Set<String> getStringSet(String key) {
        // Each call builds a fresh empty set, so callers never share one mutable default.
        return getStringSet(key, new HashSet<>());
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return mmkv.getStringSet(key, defaultValue);
    }

    @Override
    public synchronized void remove(String... mKeys) {
        // Removes all the given keys in one MMKV call.
        mmkv.removeValuesForKeys(mKeys);
    }

    @Override
    public synchronized void clear() {
        mmkv.clearAll();
    }

    @Override
    public boolean contains(String key) {
        return mmkv.contains(key);
    }

    @Override
    public String[] getAllKey(int type) {
        return mmkv.allKeys();
    }

    /**
     * 根据 Key 读取数据
     * @param key 存储的键
     * @return 存储的值（自动还原为原始类型）
     */
    public Object getTypedValue(String key) {
        // Reads key + "_type", not key, so values stored through the plain put methods are never
        // seen here. It returns null when nothing is stored under that name.
        byte[] serializedData = mmkv.decodeBytes(key + "_type");
        if (serializedData == null) {
            return null;
        }

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedData);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // Only the wrapped value is returned and the type tag is ignored. A class mismatch or
            // corrupt bytes lands in the catch and yields null.
            MMKVTypedValue typedValue = (MMKVTypedValue) objectInputStream.readObject();
            return typedValue.value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 通用存储方法
     * @param key 存储的键
     * @param value 存储的值
     */
    public void putTypedValue(String key, Object value) {
        // A null value writes a null byte array under the typed key and returns without
        // serializing anything.
        if (value == null) {
            mmkv.encode(key + "_type", (byte[]) null);
            Log.w("MMKV", "Value is null, skipped.");
            return;
        }

        try {
            MMKVTypedValue.Type type;

            // 类型推断
            if (value instanceof Boolean) {
                type = MMKVTypedValue.Type.BOOLEAN;
            } else if (value instanceof Integer) {
                type = MMKVTypedValue.Type.INT;
            } else if (value instanceof Long) {
                type = MMKVTypedValue.Type.LONG;
            } else if (value instanceof Float) {
                type = MMKVTypedValue.Type.FLOAT;
            } else if (value instanceof Double) {
                type = MMKVTypedValue.Type.DOUBLE;
            } else if (value instanceof String) {
                type = MMKVTypedValue.Type.STRING;
            } else if (value instanceof Parcelable && value instanceof Serializable) {
                type = MMKVTypedValue.Type.PARCELABLE;
            } else if (value instanceof Set) {
                // A Set is tagged PARCELABLE, which does not affect reading because getTypedValue
                // ignores the tag. Non-serializable elements raise NotSerializableException, an
                // IOException, so nothing is stored.
                type = MMKVTypedValue.Type.PARCELABLE; // 使用 PARCELABLE 来存储 Set
            } else {
                // IllegalArgumentException is not an IOException, so it escapes the catch below
                // and reaches the caller.
                throw new IllegalArgumentException("Unsupported type");
            }

            // 包装为 MMKVTypedValue
            MMKVTypedValue typedValue = new MMKVTypedValue(type, value);

            // 序列化包装后的对象
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(typedValue);
            // The stream is flushed and closed before toByteArray so that all buffered bytes are
            // in the array.
            objectOutputStream.flush();  // 确保刷新到字节数组
            objectOutputStream.close();

            // 存储到 MMKV
            mmkv.encode(key + "_type", byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
