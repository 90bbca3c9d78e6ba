package cn.rongcloud.combine_bitmap.util;

/**
 * 文字判断。
 */
public class WordUtil {

    /**
     * 是否含有中文（汉字）字符。
     */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }
}
