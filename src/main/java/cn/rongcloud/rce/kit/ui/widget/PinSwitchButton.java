package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.rongcloud.widget.SwitchButton;

/**
 * 置顶等列表行里的开关（rce_switch_button_list_item），行为同 SwitchButton。
 */
public class PinSwitchButton extends SwitchButton {

    public PinSwitchButton(Context context) {
        super(context);
    }

    public PinSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 切换状态但不播放滑动动画。 */
    public void setCheckedImmediately(boolean checked) {
        setChecked(checked);
        jumpDrawablesToCurrentState();
    }
}
