/*
 * Rebuilds the string one char at a time, with one output char per input char kept and nothing
 * reordered.
 */
package cn.rongcloud.utils;

/**
 * 清理文本中不能正常显示或索引的 Unicode 字符。
 */
public class FilterStringUtils {

    /**
     * 去掉孤立的代理字符、非字符码位（如 U+FFFE）以及换行、回车、制表符以外的控制字符。
     * null 返回空串。
     */
    public static String sanitizeUnicode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                // A high surrogate is kept only when a low one follows, and the pair is tested as
                // one code point, e.g. U+1FFFE is dropped; i++ then skips the low half.
                if (i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
                    int codePoint = Character.toCodePoint(c, text.charAt(i + 1));
                    if (!isNonCharacter(codePoint)) {
                        builder.append(c).append(text.charAt(i + 1));
                    }
                    i++;
                }
                continue;
            }
            // A low surrogate reaching this point had no high one before it, because paired low
            // surrogates are skipped above.
            if (Character.isLowSurrogate(c)) {
                continue;
            }
            if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                continue;
            }
            if (isNonCharacter(c)) {
                continue;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    private static boolean isNonCharacter(int codePoint) {
        // FDD0 to FDEF is the noncharacter block, and the mask matches the last two code points of
        // every plane, e.g. 0xFFFF & 0xFFFE is 0xFFFE, and 0x1FFFE matches too.
        return (codePoint >= 0xFDD0 && codePoint <= 0xFDEF) || (codePoint & 0xFFFE) == 0xFFFE;
    }
}
