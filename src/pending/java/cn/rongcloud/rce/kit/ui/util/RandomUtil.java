package cn.rongcloud.rce.kit.ui.util;

import java.security.SecureRandom;

/**
 * Random ids for the screens, e.g. a new meeting room's id.
 */
public class RandomUtil {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /** A random id of the given length made of letters and digits, which RTCRoomIdFilter accepts. */
    public static String verifyUserName(int length) {
        StringBuilder id = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return id.toString();
    }
}
