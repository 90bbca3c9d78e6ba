/*
 * Full-width popup that takes its content view from the caller through setFloatView, which also
 * sets its size, focus, animation and a translucent dark background. The click listener and the
 * context are only stored here and exposed through getters for other code to use.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.rongcloud.rce.kit.R;

public class FloatBtnWindow extends PopupWindow {

    protected int maxTextSize = 24;
    protected int minTextSize = 14;
    protected Context context;
    private OnHeadClickListener onHeadClickListener;

    /**
     * Default constructor
     *
     * @param context
     */
    public FloatBtnWindow(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Set content view and other props
     *
     * @param parent  Parent view (not used)
     * @param contentView  Content view to display
     */
    public void setFloatView(View parent, View contentView) {
        setContentView(contentView);

        // The popup spans the full width of the window, and its height follows the content view.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.anim.dialog_bottom_in);
        // The ARGB value is black with an alpha of 0xb0 out of 0xff, so whatever lies behind the
        // popup shows through dimmed.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));

    }

    public OnHeadClickListener getOnHeadClickListener() {
        return onHeadClickListener;
    }

    public void setOnHeadClickListener(OnHeadClickListener onHeadClickListener) {
        this.onHeadClickListener = onHeadClickListener;
    }

    public Context getContext() {
        return context;
    }

    public interface OnHeadClickListener {
        void okListener();
    }
}
