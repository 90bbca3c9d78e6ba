/*
 * Popup with two options, copy and focus-to, built on AdaptionGridDialog from a layout and a given
 * base view. Each option reports its index to one settable listener and then dismisses the popup,
 * and the two setters show or hide each option. The option views are bound in the constructor, so
 * the setters work any time after construction.
 */
package io.rong.imkit.feature.reference;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.dialog.AdaptionGridDialog;

import io.rong.imkit.R;

public class FocusToMessagePop extends AdaptionGridDialog {
    private TextView tvCopy;
    private TextView tvFocusTo;
    private boolean canCopy = false;
    private boolean canFocus = false;

    public FocusToMessagePop(Context context, View baseView) {
        super(context, baseView, R.layout.rc_dialog_popup_focus_to_message, false);
        // getWindow() here yields the popup's root view, in which both option views are looked up.
        View rootView = getWindow();
        initView(rootView);
    }

    private void initView(View rootView) {
        tvCopy = rootView.findViewById(R.id.tv_copy);
        tvCopy.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Copy reports index 0 and focus-to reports 1 below; the popup closes even
                        // when no listener is set.
                        if (onOptionsItemClickedListener != null) {
                            onOptionsItemClickedListener.onOptionsItemClicked(0);
                        }
                        dismiss();
                    }
                });
        tvFocusTo = rootView.findViewById(R.id.tv_focus_to);
        tvFocusTo.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (onOptionsItemClickedListener != null) {
                            onOptionsItemClickedListener.onOptionsItemClicked(1);
                        }
                        dismiss();
                    }
                });
    }

    public interface OnOptionsItemClickedListener {
        void onOptionsItemClicked(int which);
    }

    /**
     * Read by the click handlers at click time, so a listener set after construction is still the
     * one called.
     */
    OnOptionsItemClickedListener onOptionsItemClickedListener;

    public void setOnOptionsItemClickedListener(
            OnOptionsItemClickedListener onOptionsItemClickedListener) {
        this.onOptionsItemClickedListener = onOptionsItemClickedListener;
    }

    public void setCanCopy(boolean bol) {
        canCopy = bol;
        // GONE rather than INVISIBLE, so a hidden option takes no room in the popup.
        if (tvCopy != null) {
            tvCopy.setVisibility(bol ? View.VISIBLE : View.GONE);
        }
    }

    public void setCanFocus(boolean bol) {
        canFocus = bol;
        if (tvFocusTo != null) {
            tvFocusTo.setVisibility(bol ? View.VISIBLE : View.GONE);
        }
    }
}
