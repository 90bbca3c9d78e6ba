package cn.rongcloud.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 依附于某个 View 的弹出菜单基类：内容由 layoutResId 布局创建，getWindow() 返回这份内容视图供子类绑定控件。
 */
public class AdaptionGridDialog extends PopupWindow {

    private final View contentView;
    private final View baseView;

    /**
     * @param focusable 为 true 时弹出后获得焦点（返回键可关闭）
     */
    public AdaptionGridDialog(Context context, View baseView, int layoutResId, boolean focusable) {
        super(context);
        this.baseView = baseView;
        contentView = LayoutInflater.from(context).inflate(layoutResId, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(focusable);
    }

    public View getWindow() {
        return contentView;
    }
}
