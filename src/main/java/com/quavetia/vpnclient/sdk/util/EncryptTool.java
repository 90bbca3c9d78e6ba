/*
 * Wraps RSAUtils.encryptByPublic so that any exception is printed and turned into an empty string,
 * which callers must treat as failure.
 */
package com.quavetia.vpnclient.sdk.util;

public class EncryptTool {
    public static String encrypted(String content, String publicKey) {
        try {
            return RSAUtils.encryptByPublic(content, publicKey);
        } catch (Exception e) {
           e.printStackTrace();
            return "";
        }
    }
}
