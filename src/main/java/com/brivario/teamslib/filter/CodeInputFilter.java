package com.brivario.teamslib.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps code markup out of names and descriptions that other members' screens and web pages show:
 * the characters '<' and '>' are dropped from what is typed or pasted; everything else is kept.
 */
public class CodeInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '<' || c == '>') {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        return kept == null ? null : kept.toString(); // 返回null表示接受输入
    }
}
