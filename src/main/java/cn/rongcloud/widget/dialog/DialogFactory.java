/*
 * Creates a Dialog for a Context; implementations choose style and placement.
 */
package cn.rongcloud.widget.dialog;

import android.app.Dialog;
import android.content.Context;

public interface DialogFactory {
    Dialog buildDialog(Context context);
}
