// Stand-in for XAOP's com.xuexiang.xaop.util.MD5Utils: the MD5 digest of a string as lowercase hex.
package com.xuexiang.xaop.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Utils {

    private MD5Utils() {
    }

    /**
     * The 32-character lowercase hex MD5 of the UTF-8 bytes of the string; "" for null.
     */
    public static String encode(String string) {
        if (string == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
