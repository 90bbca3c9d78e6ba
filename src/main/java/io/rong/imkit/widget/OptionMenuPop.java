/*
 * Builds a popup whose only content is a TextView with white 14 sp text on a rounded, mostly
 * opaque black background. The popup wraps to the text's size.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A small dark bubble that shows a text in full (a tag cut short in its chip); a tap outside closes it. */
public class OptionMenuPop extends PopupWindow {

    public OptionMenuPop(Context context, String content) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(context);
        text.setText(content);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The padding is 10 dp at the sides and half that above and below; at density 2 that is 20
        // px and 10 px.
        int padding = Math.round(10 * density);
        text.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(4 * density);
        text.setBackground(background);
        // Long text wraps instead of running off the screen; a 1080 px wide screen caps the bubble
        // at 864 px.
        text.setMaxWidth(Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.8f));
        setContentView(text);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window gets its own empty background and takes focus, so it receives touches outside
        // the bubble and key presses while shown.
        setBackgroundDrawable(new GradientDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
