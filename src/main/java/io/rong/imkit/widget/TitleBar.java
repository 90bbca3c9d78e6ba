/*
 * Builds three TextViews in code and stacks them in a FrameLayout. A back glyph is pinned to the
 * start, a single-line title sits centred between 56 dp margins, and a glyph pinned to the end
 * stays gone until a right-button listener is set. The listener setters wrap the given callbacks
 * in click listeners, and passing null removes the click handling again.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A screen's top bar: a back button on the left, the title in the middle and an optional button on the right. */
public class TitleBar extends FrameLayout {

    /** Told when the back button is tapped. */
    public interface OnBackClickListener {
        void onBackClick();
    }

    /** Told when the right button is tapped. */
    public interface OnRightIconClickListener {
        void onRightIconClick(View v);
    }

    /**
     * All three views are created in the constructor and never replaced, so the setters can use
     * them directly.
     */
    private final TextView backView;
    private final TextView titleView;
    private final TextView rightView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp() reads the display density, so these sizes scale with the screen; 12 dp of padding
        // is 24 px at density 2.
        int padding = dp(12);
        setMinimumHeight(dp(48));

        backView = new TextView(context);
        backView.setText("\u2039");
        backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        backView.setTextColor(Color.BLACK);
        backView.setGravity(Gravity.CENTER);
        backView.setPadding(padding, 0, padding, 0);
        addView(backView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(Color.BLACK);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // The 56 dp margins keep a centred title clear of the back and right buttons, and a long
        // title stays on one line within them.
        titleParams.leftMargin = dp(56);
        titleParams.rightMargin = dp(56);
        addView(titleView, titleParams);

        rightView = new TextView(context);
        rightView.setText("\u22ef");
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        rightView.setTextColor(Color.BLACK);
        rightView.setGravity(Gravity.CENTER);
        rightView.setPadding(padding, 0, padding, 0);
        // Stays hidden until setOnRightIconClickListener receives a non-null listener.
        rightView.setVisibility(GONE);
        addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public void setOnBackClickListener(final OnBackClickListener listener) {
        // Null clears the click listener, but the back view stays shown either way.
        backView.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClick();
            }
        });
    }

    /** Shows the right button and tells the listener of taps on it. */
    public void setOnRightIconClickListener(final OnRightIconClickListener listener) {
        // Visibility follows the listener, so passing null hides the button again.
        rightView.setVisibility(listener == null ? GONE : VISIBLE);
        rightView.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightIconClick(v);
            }
        });
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 48 dp at density 1.5 gives 72 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
