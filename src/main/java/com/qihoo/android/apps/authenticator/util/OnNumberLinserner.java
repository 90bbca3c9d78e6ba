package com.qihoo.android.apps.authenticator.util;

/**
 * Receives the current one-time code once a second.
 */
public interface OnNumberLinserner {
    /**
     * @param number   the code of the current 30-second window (6 digits)
     * @param progress the part of the window still left, in (0, 1]; exactly 1 at the first second of
     *                 a new window
     */
    void finish(String number, double progress);
}
