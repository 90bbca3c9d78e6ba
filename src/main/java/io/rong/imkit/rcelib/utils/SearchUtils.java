package io.rong.imkit.rcelib.utils;

import android.content.Context;
import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pinyin search keys of names (staff, departments, groups, duties, apps), as the local search SQL
 * expects them, and the character range a keyword matches in a name.
 * <p>
 * Each character is one unit: a Chinese character reads as its pinyin syllable, any other
 * character as itself, lower case.
 * <ul>
 * <li>initialSearchableString: the first letter of every unit, "张三丰" -> "zsf". A keyword is
 * matched anywhere in it (LIKE '%keyword%').</li>
 * <li>fullSearchableString: for every unit, "$" followed by the units from there to the end,
 * "张三丰" -> "$zhangsanfeng$sanfeng$feng". A keyword is matched where it follows a "$" (LIKE
 * '%$keyword%'), so "zhangs", "sanf" and "feng" match but "angsan" does not. The string also
 * orders names by their pinyin.</li>
 * </ul>
 */
public class SearchUtils {

    private static final String HAN_TO_PINYIN = "Han-Latin/Names; Latin-ASCII; Lower";

    private static volatile Transliterator transliterator;
    private static final Map<Character, String> SYLLABLES = new ConcurrentHashMap<>();

    /**
     * Loads the pinyin transliteration ahead of the first search (it takes a while the first
     * time).
     */
    public static void init(Context context) {
        getTransliterator();
    }

    public static String initialSearchableString(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            builder.append(unit(text.charAt(i)).charAt(0));
        }
        return builder.toString();
    }

    public static String fullSearchableString(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String[] units = units(text);
        StringBuilder builder = new StringBuilder();
        for (int start = 0; start < units.length; start++) {
            builder.append('$');
            for (int i = start; i < units.length; i++) {
                builder.append(units[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Where keyword matches in text: the text itself (ignoring case), then the initials, then the
     * pinyin starting at a character. The range holds the first and the last matched character
     * (both inclusive). For example "三" and "sanf" in "张三丰" give 1..1 and 1..2.
     *
     * @return null when keyword does not match, or either is empty
     */
    public static Range rangeOfKeyword(String text, String keyword) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return null;
        }
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        int index = text.toLowerCase(Locale.ROOT).indexOf(lowerKeyword);
        if (index >= 0) {
            return new Range(index, index + lowerKeyword.length() - 1);
        }
        // The initials hold one letter per character, so an index in them is a character index.
        index = initialSearchableString(text).indexOf(lowerKeyword);
        if (index >= 0) {
            return new Range(index, index + lowerKeyword.length() - 1);
        }
        String[] units = units(text);
        for (int start = 0; start < units.length; start++) {
            int matched = 0;
            int end = start;
            while (end < units.length && matched < lowerKeyword.length()) {
                String unit = units[end];
                int length = Math.min(unit.length(), lowerKeyword.length() - matched);
                if (!unit.regionMatches(0, lowerKeyword, matched, length)) {
                    break;
                }
                matched += length;
                if (matched < lowerKeyword.length()) {
                    end++;
                }
            }
            if (matched == lowerKeyword.length()) {
                return new Range(start, end);
            }
        }
        return null;
    }

    private static String[] units(String text) {
        String[] units = new String[text.length()];
        for (int i = 0; i < text.length(); i++) {
            units[i] = unit(text.charAt(i));
        }
        return units;
    }

    private static String unit(char c) {
        if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
            return String.valueOf(Character.toLowerCase(c));
        }
        String syllable = SYLLABLES.get(c);
        if (syllable == null) {
            Transliterator han = getTransliterator();
            synchronized (han) {
                syllable = han.transliterate(String.valueOf(c)).trim();
            }
            if (syllable.isEmpty()) {
                syllable = String.valueOf(c);
            }
            SYLLABLES.put(c, syllable);
        }
        return syllable;
    }

    private static Transliterator getTransliterator() {
        if (transliterator == null) {
            synchronized (SearchUtils.class) {
                if (transliterator == null) {
                    transliterator = Transliterator.getInstance(HAN_TO_PINYIN);
                }
            }
        }
        return transliterator;
    }

    /**
     * First and last index (both inclusive) of a match.
     */
    public static class Range {
        private final int start;
        private final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }
}
