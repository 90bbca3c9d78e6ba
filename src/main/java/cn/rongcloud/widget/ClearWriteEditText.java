/*
 * EditText that uses its end compound-drawable slot as a clear button. Three triggers keep the
 * icon in step: focus changes, text changes and setClearButtonVisibility. All of them go through
 * setClearIconVisible, which shows clearDrawable only when the field is focused, non-empty and
 * enabled. A tap released over that slot empties the text, notifies every registered
 * OnTextClearListener and consumes the touch.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 带清除按钮的输入框：获得焦点且有内容时在右侧显示清除图标，点击清空内容并通知监听。
 */
public class ClearWriteEditText extends AppCompatEditText implements View.OnFocusChangeListener {

    /**
     * Taken from the end drawable set in XML if there is one, otherwise a system close icon; it is
     * fixed for the view's life.
     */
    private Drawable clearDrawable;
    /**
     * False after setClearButtonVisibility with GONE or INVISIBLE; while false it overrides both
     * focus and content.
     */
    private boolean clearButtonEnabled = true;
    private final List<OnTextClearListener> textClearListeners = new ArrayList<>();

    public interface OnTextClearListener {
        void onTextClear(View view);
    }

    public ClearWriteEditText(Context context) {
        this(context, null);
    }

    public ClearWriteEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearWriteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 of the relative drawables is the end slot, which the clear icon occupies.
        clearDrawable = getCompoundDrawablesRelative()[2];
        if (clearDrawable == null) {
            clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        }
        if (clearDrawable != null) {
            // setCompoundDrawablesRelative uses bounds as given, so without this the icon would be
            // drawn at zero size.
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        setClearIconVisible(false);
        // Registers this view as its own focus listener; another setOnFocusChangeListener call
        // would replace it, and the icon would stop following focus.
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setClearIconVisible(hasFocus() && s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 输入框本身（本控件即为 EditText）。
     */
    public EditText getCwtContent() {
        return this;
    }

    /**
     * GONE 或 INVISIBLE 时不再显示清除按钮，VISIBLE 时恢复按内容与焦点显示。
     */
    public void setClearButtonVisibility(int visibility) {
        clearButtonEnabled = visibility == View.VISIBLE;
        setClearIconVisible(hasFocus() && length() > 0);
    }

    public void addTextClearListener(OnTextClearListener listener) {
        if (listener != null && !textClearListeners.contains(listener)) {
            textClearListeners.add(listener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap clears only while the end slot is actually shown, not merely when clearDrawable
        // exists.
        if (event.getAction() == MotionEvent.ACTION_UP && clearDrawable != null
                && getCompoundDrawablesRelative()[2] != null) {
            // getTotalPaddingRight includes the drawable and its padding, so the hit zone runs
            // from the drawable's left edge to the inner edge of the right padding; e.g. width
            // 600, total right padding 80 and right padding 20 give x from 520 to 580.
            int clearStart = getWidth() - getTotalPaddingRight();
            if (event.getX() >= clearStart && event.getX() <= getWidth() - getPaddingRight()) {
                // setText fires the text watcher, which hides the icon because the length becomes
                // 0.
                setText("");
                // Iterating a copy lets a listener add listeners during the callback without
                // breaking the loop.
                for (OnTextClearListener listener : new ArrayList<>(textClearListeners)) {
                    listener.onTextClear(this);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(hasFocus && length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawablesRelative();
        // The other three drawable slots are kept as they are.
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible && clearButtonEnabled ? clearDrawable : null, drawables[3]);
    }
}
