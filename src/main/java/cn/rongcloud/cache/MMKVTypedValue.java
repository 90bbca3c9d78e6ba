/*
 * A Serializable pair of a type tag and a value, which MMkvShareCache.putTypedValue writes with
 * Java serialization and getTypedValue reads back.
 */
package cn.rongcloud.cache;

import java.io.Serializable;

public class MMKVTypedValue implements Serializable {

    // 支持的类型枚举
    public enum Type {
        BOOLEAN,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        STRING,
        STRING_SET,
        PARCELABLE
    }

    // 存储类型和值
    public Type type;
    /**
     * writeObject also serializes this field, so the value must be Serializable for the write to
     * succeed.
     */
    public Object value;

    public MMKVTypedValue(Type type, Object value) {
        this.type = type;
        this.value = value;
    }
}
