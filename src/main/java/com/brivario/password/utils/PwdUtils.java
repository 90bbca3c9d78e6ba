package com.brivario.password.utils;

import android.content.Context;

import cn.rongcloud.BaseApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The security password as the app handles it: only its MD5 digest leaves the input screen (it is
 * what the server verifies) and what is kept on the device after it is set here.
 */
public class PwdUtils {

    private static final String SP_NAME = "security_password";
    private static final String KEY_PASSWORD = "password_md5";

    private PwdUtils() {
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits; null gives "".
     */
    public static String toMD5(String content) {
        if (content == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the digest of the password just set. */
    public static void save(String pwdMd5) {
        BaseApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_PASSWORD, pwdMd5).apply();
    }

    /** Forgets the kept digest. */
    public static void clear() {
        BaseApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit().remove(KEY_PASSWORD).apply();
    }
}
