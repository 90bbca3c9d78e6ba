/*
 * Splits a search keyword into tokens in two passes: first on whitespace, then at each switch
 * between Han-script and other code points. Tokens keep input order, and none is empty.
 */
package cn.rongcloud.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索关键字拆分：先按空白拆分，每段再在中文与非中文字符交界处拆开。
 * 例如 "张三abc 会议" 拆为 ["张三", "abc", "会议"]。
 */
public class ChineseEnglishSplitUtils {

    public static String[] splitText(String text) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return new String[0];
        }
        // trim() stops a leading space from producing an empty first piece; all-blank input splits
        // into one empty string, which the check below skips.
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            StringBuilder current = new StringBuilder();
            // Stays null until the first code point, so the first character never causes a split.
            Boolean currentChinese = null;
            for (int i = 0; i < word.length(); ) {
                // Walking by code point rather than by char keeps a Han character outside the BMP
                // (a surrogate pair) whole and classifies it correctly.
                int codePoint = word.codePointAt(i);
                boolean chinese = isChinese(codePoint);
                if (currentChinese != null && chinese != currentChinese) {
                    result.add(current.toString());
                    current.setLength(0);
                }
                current.appendCodePoint(codePoint);
                currentChinese = chinese;
                i += Character.charCount(codePoint);
            }
            if (current.length() > 0) {
                result.add(current.toString());
            }
        }
        return result.toArray(new String[0]);
    }

    private static boolean isChinese(int codePoint) {
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }
}
