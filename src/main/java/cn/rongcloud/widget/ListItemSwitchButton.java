/*
 * Builds a settings-style row with a title, an optional title icon, a SwitchCompat and a loading
 * spinner. Its public methods all forward to the switch, so the row's checked, enabled and pressed
 * state is the switch's own state. showProgress and cancelProgress swap the switch and the spinner
 * while a change is pending. After the first layout, the switch's touch area is widened through a
 * TouchDelegate on its container.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cn.rongcloud.contact.R;

import com.xuexiang.xui.widget.progress.loading.MiniLoadingView;

public class ListItemSwitchButton extends LinearLayout {

    /**
     * Title icon, shown only when the allow_title_icon attribute is true.
     */
    private ImageView ivVpnIcon;

    private RelativeLayout switchButtonContainer;

    private SwitchCompat switchButton;

    private MiniLoadingView loadingView;

    public ListItemSwitchButton(Context context) {
        super(context);
        initView(null);
    }

    public ListItemSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.rce_module_switch_button_list_item, this);
        ivVpnIcon = (ImageView) findViewById(R.id.iv_vpn_icon);
        switchButtonContainer = (RelativeLayout) findViewById(R.id.switch_button_container);
        switchButton = (SwitchCompat) findViewById(R.id.switch_button);
        TextView tvTitle = findViewById(R.id.tv_title);
        //挂载加载圈控件
        loadingView = findViewById(R.id.switch_loading);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.rce_swb_list_item);
            CharSequence title = typedArray.getText(R.styleable.rce_swb_list_item_swb_list_item_title);
            Drawable drawable = typedArray.getDrawable(R.styleable.rce_swb_list_item_swb_list_item_button_drawable);
            tvTitle.setText(title);
            // Defaults to false, so the icon is hidden unless the XML asks for it.
            boolean allowTitleIcon = typedArray.getBoolean(R.styleable.rce_swb_list_item_swb_list_item_allow_title_icon, false);
            ivVpnIcon.setVisibility(allowTitleIcon ? VISIBLE : GONE);
            // This drawable comes from the title_icon attribute and is the only one applied here.
            drawable = typedArray.getDrawable(R.styleable.rce_swb_list_item_swb_list_item_title_icon);
            if (drawable != null) {
                ivVpnIcon.setImageDrawable(drawable);
            }
            typedArray.recycle();
        }

        // 阻止点击事件传递到Switch
        switchButtonContainer.setClickable(false);
        switchButtonContainer.setFocusable(false);

        // 设置触摸区域扩展
        switchButtonContainer.post(new Runnable() {
            @Override
            public void run() {
                Rect hitRect = new Rect();
                switchButton.getHitRect(hitRect);
                Log.d("ListItemSwitchButton", "晨星Original hit rect: " + hitRect.toShortString());
                // 增加触摸响应区域
                hitRect.left -= 20;   // 向左扩展20px
                hitRect.top -= 20;    // 向上扩展20px
                hitRect.right += 20;  // 向右扩展20px
                hitRect.bottom += 20; // 向下扩展20px
                Log.d("ListItemSwitchButton", "晨星Expanded hit rect: " + hitRect.toShortString());
                // 创建TouchDelegate
                TouchDelegate touchDelegate = new TouchDelegate(hitRect, switchButton);

                // 设置给Switch的容器
                switchButtonContainer.setTouchDelegate(touchDelegate);
                Log.d("ListItemSwitchButton", "晨星Touch delegate set.");
            }
        });
    }


    public void setSwitchButtonChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        switchButton.setOnCheckedChangeListener(listener);
    }

    /**
     * Goes through SwitchCompat.setChecked, so a registered OnCheckedChangeListener fires when the
     * state changes.
     */
    public void setChecked(boolean checked) {
        switchButton.setChecked(checked);
    }

    public void setForegroundColor(Drawable drawable) {
        switchButton.setForeground(drawable);
    }


    @Override
    public void setEnabled(boolean enabled) {
        switchButton.setEnabled(enabled);
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }
    @Override
    public boolean isPressed() {
        return switchButton.isPressed();
    }

    /**
     * Same call as setChecked here, so the listener fires in the same way.
     */
    public void setCheckedImmediately(boolean checked) {
        switchButton.setChecked(checked);
    }

    /**
     * A click listener on the switch only, separate from the checked-change listener.
     */
    public void setSwitchButtonClickListener(OnClickListener listener){
        switchButton.setOnClickListener(listener);
    }

    /**
     * 设置进行中的加载圈显示
     */
    public void showProgress(){
        if (loadingView != null && switchButton != null) {
            loadingView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the switch's space, so the row does not shift while the spinner
            // shows.
            switchButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置进行中的加载圈消失
     */
    public void cancelProgress(){
        if (loadingView != null && switchButton != null) {
            // Reverses showProgress; the spinner also stays INVISIBLE so the layout keeps its
            // size.
            loadingView.setVisibility(View.INVISIBLE);
            switchButton.setVisibility(View.VISIBLE);
        }
    }
}
