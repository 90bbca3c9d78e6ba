/*
 * Stands in for MMKV's native storage (com.tencent:mmkv ships only Android .so files, which a JVM can't load):
 * under Robolectric each store is a map in memory, keyed by its id (and namespace), with the called members of
 * MMKV working on it as MMKV's own do. Parcelables are kept marshalled, as MMKV keeps them.
 */
package standin.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Static lookups go through store(), which keys each MMKV object by directory plus id in STORES
 * and gives back the same object each time; that object's instance calls then work on the values
 * map of its own shadow. Every lookup, and nameSpace, needs initialize to have set rootDir first,
 * or checkInitialized throws. A typed read gives the stored value only when its class matches the
 * type asked for, and the default otherwise. The SharedPreferences members pass through to encode
 * or decode and return the MMKV object as the editor.
 */
@Implements(value = MMKV.class, isInAndroidSdk = false)
public class ShadowMMKV {

    /**
     * Static, so every test thread sees one table; the key is dir, separator and id, so rootDir
     * "R" and id "chat" give "R/chat" on a Unix separator.
     */
    private static final Map<String, MMKV> STORES = new HashMap<>();
    /**
     * Null until initialize runs and again after reset; while it is null, mmkvWithID, defaultMMKV
     * and nameSpace all throw IllegalStateException.
     */
    private static String rootDir;

    @RealObject
    private MMKV realMMKV;

    /**
     * A LinkedHashMap keeps keys in order of first write, so allKeys lists them that way; writing
     * an existing key again does not move it.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Robolectric runs this between tests, so stores and the initialized state of one test don't
     * carry into the next.
     */
    @Resetter
    public static synchronized void reset() {
        STORES.clear();
        rootDir = null;
    }

    @Implementation
    protected static String initialize(Context context) {
        // Nothing is created on disk: the path only serves as the prefix of store keys and as what
        // getRootDir answers.
        rootDir = context.getFilesDir().getAbsolutePath() + File.separator + "mmkv";
        return rootDir;
    }

    @Implementation
    protected static String getRootDir() {
        return rootDir;
    }

    /**
     * The mode is ignored, so both forms of mmkvWithID give the same store for the same id.
     */
    @Implementation
    protected static MMKV mmkvWithID(String mmapID, int mode) {
        return store(rootDir, mmapID);
    }

    @Implementation
    protected static MMKV mmkvWithID(String mmapID) {
        return store(rootDir, mmapID);
    }

    @Implementation
    protected static MMKV defaultMMKV() {
        // The default store is just the id "mmkv.default" under rootDir, so
        // mmkvWithID("mmkv.default") returns this same object.
        return store(rootDir, "mmkv.default");
    }

    @Implementation
    protected static com.tencent.mmkv.NameSpace nameSpace(String dir) {
        checkInitialized();
        // The namespace is built reflectively with its directory; ShadowNameSpace then sends its
        // mmkvWithID to store with the namespace's root dir as the key prefix.
        return ReflectionHelpers.callConstructor(com.tencent.mmkv.NameSpace.class,
                ReflectionHelpers.ClassParameter.from(String.class, dir));
    }

    /** The store of this id in this directory, the same one each time. */
    static synchronized MMKV store(String dir, String mmapID) {
        // The method is static synchronized, so two threads asking for one new id at once still
        // get a single object.
        checkInitialized();
        String key = dir + File.separator + mmapID;
        MMKV mmkv = STORES.get(key);
        if (mmkv == null) {
            mmkv = ReflectionHelpers.callConstructor(MMKV.class,
                    ReflectionHelpers.ClassParameter.from(long.class, (long) (STORES.size() + 1)));
            STORES.put(key, mmkv);
        }
        return mmkv;
    }

    private static void checkInitialized() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
    }

    /**
     * Every access to values is synchronized on this shadow, so each store's reads and writes
     * don't interleave; a write here always reports success.
     */
    private synchronized boolean put(String key, Object value) {
        values.put(key, value);
        return true;
    }

    private synchronized <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        // A missing key gives null, which isInstance rejects, so the default comes back; a key
        // written by encode(k, 5) holds an Integer, so decodeLong(k) gets its default too, since
        // an Integer is not a Long.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    // ---- encode / decode ----

    @Implementation
    protected boolean encode(String key, boolean value) {
        return put(key, value);
    }

    @Implementation
    protected boolean encode(String key, int value) {
        return put(key, value);
    }

    @Implementation
    protected boolean encode(String key, long value) {
        return put(key, value);
    }

    @Implementation
    protected boolean encode(String key, float value) {
        return put(key, value);
    }

    @Implementation
    protected boolean encode(String key, double value) {
        return put(key, value);
    }

    @Implementation
    protected boolean encode(String key, String value) {
        // A null value removes the key rather than storing null, so later reads see it as absent
        // and contains gives false.
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return put(key, value);
    }

    @Implementation
    protected boolean encode(String key, Set<String> value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        // The set is copied in, and decodeStringSet copies it again on the way out, so neither the
        // caller's set nor a returned one can change what is stored.
        return put(key, new HashSet<>(value));
    }

    @Implementation
    protected boolean encode(String key, byte[] value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        // Cloned for the same reason as the set copies: the caller's array and the stored one stay
        // apart.
        return put(key, value.clone());
    }

    @Implementation
    protected boolean encode(String key, Parcelable value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        // The Parcelable is kept as its marshalled bytes, so decodeBytes on that key returns those
        // bytes, and decodeParcelable on a key written with encode(byte[]) tries to unmarshal
        // whatever bytes are there.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, value.describeContents());
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return put(key, bytes);
    }

    @Implementation
    protected boolean decodeBool(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    @Implementation
    protected int decodeInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    @Implementation
    protected long decodeLong(String key) {
        // With no default given, an absent or non-Long value reads as 0.
        return get(key, Long.class, 0L);
    }

    @Implementation
    protected long decodeLong(String key, long defaultValue) {
        return get(key, Long.class, defaultValue);
    }

    @Implementation
    protected double decodeDouble(String key, double defaultValue) {
        return get(key, Double.class, defaultValue);
    }

    @Implementation
    protected String decodeString(String key) {
        return get(key, String.class, null);
    }

    @Implementation
    protected String decodeString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        // The raw Set class matches any stored set, and only encode(String, Set) stores one, as a
        // HashSet copy.
        Set<String> value = get(key, Set.class, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    @Implementation
    protected byte[] decodeBytes(String key) {
        byte[] value = get(key, byte[].class, null);
        return value == null ? null : value.clone();
    }

    @Implementation
    protected <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        return decodeParcelable(key, tClass, null);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass, T defaultValue) {
        // Anything other than a byte array under the key, or no value at all, gives the default.
        byte[] bytes = get(key, byte[].class, null);
        if (bytes == null) {
            return defaultValue;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must go back to 0
            // before createFromParcel reads, or nothing would be read.
            parcel.setDataPosition(0);
            // CREATOR is read from the asked class's static field; a class without one, or bytes
            // it can't read, throws a RuntimeException, which gives the default.
            Parcelable.Creator<T> creator = ReflectionHelpers.getStaticField(tClass, "CREATOR");
            return creator.createFromParcel(parcel);
        } catch (RuntimeException e) {
            return defaultValue;
        } finally {
            // The parcel is recycled on every path, whether it returns a value, returns the
            // default or throws.
            parcel.recycle();
        }
    }

    // ---- SharedPreferences ----

    @Implementation
    protected String getString(String key, String defValue) {
        return decodeString(key, defValue);
    }

    @Implementation
    protected SharedPreferences.Editor putString(String key, String value) {
        // As with encode, a null value removes the key.
        encode(key, value);
        return realEditor();
    }

    @Implementation
    protected Set<String> getStringSet(String key, Set<String> defValues) {
        return decodeStringSet(key, defValues);
    }

    @Implementation
    protected int getInt(String key, int defValue) {
        return decodeInt(key, defValue);
    }

    @Implementation
    protected SharedPreferences.Editor putInt(String key, int value) {
        encode(key, value);
        return realEditor();
    }

    @Implementation
    protected long getLong(String key, long defValue) {
        return decodeLong(key, defValue);
    }

    @Implementation
    protected SharedPreferences.Editor putLong(String key, long value) {
        encode(key, value);
        return realEditor();
    }

    @Implementation
    protected float getFloat(String key, float defValue) {
        // The float is read straight from the map as a Float, the type encode(String, float)
        // stores.
        return get(key, Float.class, defValue);
    }

    @Implementation
    protected SharedPreferences.Editor putFloat(String key, float value) {
        encode(key, value);
        return realEditor();
    }

    @Implementation
    protected boolean getBoolean(String key, boolean defValue) {
        return decodeBool(key, defValue);
    }

    @Implementation
    protected SharedPreferences.Editor putBoolean(String key, boolean value) {
        encode(key, value);
        return realEditor();
    }

    @Implementation
    protected SharedPreferences.Editor remove(String key) {
        removeValueForKey(key);
        return realEditor();
    }

    @Implementation
    protected synchronized boolean contains(String key) {
        // This counts a key of any stored type, including one that typed reads would not match.
        return values.containsKey(key);
    }

    @Implementation
    protected boolean containsKey(String key) {
        return contains(key);
    }

    @Implementation
    protected synchronized String[] allKeys() {
        // The array is a snapshot, so later writes don't change it.
        return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected synchronized void removeValueForKey(String key) {
        values.remove(key);
    }

    @Implementation
    protected synchronized void removeValuesForKeys(String[] keys) {
        // A null keys array throws NullPointerException from the loop.
        for (String key : keys) {
            values.remove(key);
        }
    }

    @Implementation
    protected synchronized void clearAll() {
        // This empties only this store's values; the object stays in STORES, so a later lookup of
        // the id returns it, now empty.
        values.clear();
    }

    /** MMKV is its own editor: the put methods give back the store itself. */
    private SharedPreferences.Editor realEditor() {
        return realMMKV;
    }
}
