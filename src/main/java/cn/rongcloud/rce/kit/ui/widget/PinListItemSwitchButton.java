/*
 * A list row that pairs a title text with a PinSwitchButton inflated from a layout, and exposes
 * the switch's checked state and listener through its own methods.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

public class PinListItemSwitchButton extends LinearLayout {

    private PinSwitchButton switchButton;

    public PinListItemSwitchButton(Context context) {
        super(context);
        initView(null);
    }

    public PinListItemSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * Inflates the row layout into this view itself, then reads the optional title attribute. A
     * row created in code passes null, so its title keeps whatever the layout sets.
     */
    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.rce_switch_button_list_item, this);
        switchButton = findViewById(R.id.switch_button);
        TextView tvTitle = findViewById(R.id.tv_title);
        if (attrs != null) {
            TypedArray a =
                    getContext().obtainStyledAttributes(attrs, R.styleable.rce_swb_list_item);
            CharSequence charSequence =
                    a.getText(R.styleable.rce_swb_list_item_swb_list_item_title);
            tvTitle.setText(charSequence);
            // The TypedArray is handed back to the framework once the title has been read from it.
            a.recycle();
        }
    }

    /**
     * These calls pass straight through to the inner switch, so a listener receives that switch as
     * its button.
     */
    public void setSwitchButtonChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        switchButton.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean isChecked) {
        switchButton.setChecked(isChecked);
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    public void setCheckedImmediately(boolean isChecked) {
        switchButton.setCheckedImmediately(isChecked);
    }
}
