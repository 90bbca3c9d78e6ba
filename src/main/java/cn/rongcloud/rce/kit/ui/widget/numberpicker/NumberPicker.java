package cn.rongcloud.rce.kit.ui.widget.numberpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;

/**
 * The wheel number picker with its look set from resources: the value in the middle (the selected
 * one) and the values around it can have their own text size and colour, the selection divider can
 * be hidden by giving it a transparent colour, and the fading edge can be turned off.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectedTextSize(@DimenRes int dimenRes) {
        EditText selected = selectedText();
        if (selected != null) {
            selected.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimenRes));
        }
    }

    public void setSelectedTextColorResource(@ColorRes int colorRes) {
        EditText selected = selectedText();
        if (selected != null) {
            selected.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
    }

    /**
     * Size of the values around the selected one.
     */
    public void setTextSize(@DimenRes int dimenRes) {
        setTextSize(getResources().getDimension(dimenRes));
    }

    /**
     * Colour of the values around the selected one.
     */
    public void setTextColorResource(@ColorRes int colorRes) {
        setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * A fully transparent colour hides the dividers around the selected value; the dividers keep
     * the theme's colour otherwise.
     */
    public void setDividerColor(int color) {
        if (Color.alpha(color) == 0) {
            setSelectionDividerHeight(0);
        }
    }

    public void setFadingEdgeEnabled(boolean enabled) {
        setVerticalFadingEdgeEnabled(enabled);
    }

    private EditText selectedText() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }
}
