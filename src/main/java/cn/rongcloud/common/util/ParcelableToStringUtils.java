/*
 * Turns a Parcelable into a single-line Base64 string by writing it into a pooled Parcel and
 * encoding the marshalled bytes; a null input gives null.
 */
package cn.rongcloud.common.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * 把 Parcelable 对象编码成字符串，便于放入广播等只收字符串的地方。
 */
public class ParcelableToStringUtils {

    /**
     * 序列化为 Parcel 字节后做 Base64（NO_WRAP）；null 返回 null。
     */
    public static String object2String(Parcelable parcelable) {
        if (parcelable == null) {
            return null;
        }
        // The Parcel comes from the platform pool, so the finally block recycles it even when
        // writeToParcel throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
    }
}
