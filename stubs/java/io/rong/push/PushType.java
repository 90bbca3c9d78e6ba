/*
 * Stands in for the IM client SDK's push part (not served): which push channel a token or notification came
 * through. RONG is the IM connection's own channel.
 */
package io.rong.push;

import java.util.Locale;

public enum PushType {
    RONG, HUAWEI, XIAOMI;

    /** The channel's name as a push report carries it: lower case. */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }

    public static PushType getType(String name) {
        for (PushType type : values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
