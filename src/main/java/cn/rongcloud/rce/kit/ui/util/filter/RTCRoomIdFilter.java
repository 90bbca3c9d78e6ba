package cn.rongcloud.rce.kit.ui.util.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only ASCII letters and digits into a meeting room id; anything else typed or pasted is
 * dropped.
 */
public class RTCRoomIdFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean allowed = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (!allowed && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            } else if (allowed && kept != null) {
                kept.append(c);
            }
        }
        // null keeps the input as it is.
        return kept;
    }
}
