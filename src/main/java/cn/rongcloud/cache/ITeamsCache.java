/*
 * Declares a key-value store with typed put and get methods, where each getter comes with an
 * overload that takes a default for absent keys. Parcelable values need the target class to
 * rebuild them. remove takes any number of keys at once. MMkvShareCache implements it over MMKV.
 */
package cn.rongcloud.cache;

import android.os.Parcelable;

import java.util.Set;

public interface ITeamsCache {

    public void putParcelable(String key, Parcelable value);

    public void putString(String key, String value);

    public void putBoolean(String key, boolean value);

    public void putInt(String key, int value);

    public void putDouble(String key, double value);

    public void putStringSet(String key, Set<String> value);

    public void putLong(String key, long value);

    public void putFloat(String key, float value);

    public String getString(String key);

    public String getString(String key, String defaultValue);

    public long getLong(String key);

    public long getLong(String key, long defaultValue);

    public int getInt(String key);

    public int getInt(String key, int defaultValue);

    public double getDouble(String key);

    public double getDouble(String key, double defaultValue);

    public float getFloat(String key);

    public float getFloat(String key, float defaultValue);

    public boolean getBoolean(String key);

    public boolean getBoolean(String key, boolean defaultValue);

    public Set<String> getStringSet(String key);

    public Set<String> getStringSet(String key, Set<String> defaultValue);

    /**
     * The class argument tells the store which Parcelable type to rebuild from its stored bytes.
     */
    public <T extends Parcelable> T getParcelable(String key, Class<T> tClass);

    public <T extends Parcelable> T getParcelable(String key, Class<T> tClass, T defaultValue);

    public void remove(String... mKeys);

    public void clear();

    public boolean contains(String key);

    /**
     * MMkvShareCache does not read type and returns every key in its store.
     */
    public String[] getAllKey(int type);

}
