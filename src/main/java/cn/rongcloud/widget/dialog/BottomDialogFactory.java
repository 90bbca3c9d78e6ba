/*
 * Builds a plain Dialog with the BottomDialog style, its window pinned to the screen bottom;
 * callers supply its content.
 */
package cn.rongcloud.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import cn.rongcloud.common.R;

public class BottomDialogFactory implements DialogFactory {

    @Override
    public Dialog buildDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.BottomDialog);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }
}
