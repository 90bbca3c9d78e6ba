package com.quavetia.vpnclient.sdk.util;

import android.util.Base64;

public class Base64Util {

    /**
     * Decodes standard Base64; line breaks in the text (as in a key copied from a PEM file) are
     * ignored.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Encodes to standard Base64 on one line, with no trailing newline.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
