/*
 * Computes MD5 digests as lowercase hex. The static encode hashes any string; an instance builds a
 * salted signature by hashing the user id, appending the OAID from CacheManager, and hashing the
 * result again.
 */
package cn.rongcloud.common.util;

import cn.rongcloud.common.manager.CacheManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private final String userId;

    /**
     * userid为用户信息中的userid，用于加密算法
     *
     * @param userId
     */
    public MD5(String userId) {
        this.userId = userId;
    }

    /**
     * 动态盐值 ，盐值（生成签名时的加盐算法的一个变量）。
     */
    private String generateSalt() {
        // The salt is read from CacheManager on every call, so the signature follows whatever OAID
        // is cached at that moment.
        return CacheManager.getInstance().getOaid();
    }

    public static String encode(final String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // If MD5 is unavailable, the stack trace is printed and null is returned.
            return trans(digest.digest(value.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String encodeWithSalt() {
        // The inner encode yields 32 hex characters; the salt is appended and the combined string
        // is hashed again.
        return encode(encode(userId) + generateSalt());
    }

    private static String trans(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (byte b : a) {
            // Masking with 0xFF drops the sign and %02x pads to two digits, so byte -1 becomes
            // "ff" and 10 becomes "0a". A 16-byte digest gives 32 characters.
            String tmp = String.format("%02x", b & 0xFF);
            sb.append(tmp);
        }
        return sb.toString();
    }
}
