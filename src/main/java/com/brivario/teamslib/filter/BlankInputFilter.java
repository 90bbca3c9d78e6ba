/*
 * Input filter rejecting an insertion only when the whole source is exactly one space; longer
 * input with spaces passes.
 */
package com.brivario.teamslib.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class BlankInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (" ".contentEquals(source)) {
            return ""; // 如果输入的内容为空格,则返回空字符串
        }
        return null; // 返回null表示接受输入
    }
}
