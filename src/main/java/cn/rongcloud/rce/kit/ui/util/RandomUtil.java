package cn.rongcloud.rce.kit.ui.util;

import java.security.SecureRandom;

/**
 * Random identifiers.
 */
public class RandomUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /**
     * A random number of length digits, not starting with 0 (for example a meeting room id).
     */
    public static String verifyUserName(int length) {
        StringBuilder builder = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            builder.append(i == 0 ? 1 + RANDOM.nextInt(9) : RANDOM.nextInt(10));
        }
        return builder.toString();
    }
}
