/*
 * Callback pair that FloatWindow calls when its dialog is shown and when it is dismissed.
 */
package com.brivario.teamsui.floatwindow;

public interface FloatWindowListener {
    void onShow();

    void onDismiss();
}
