package cn.rongcloud.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The word of an icon button whose art is a placeholder (layouts: beside or under the icon, android:labelFor naming
 * it). It is shown while the icon is (the screens' code shows and hides the icon alone) and a tap on it taps the icon.
 */
public class IconLabel extends AppCompatTextView {

    private View icon;
    private final ViewTreeObserver.OnPreDrawListener follower = () -> !follow();

    public IconLabel(Context context) {
        super(context);
    }

    public IconLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For a label made in code: the icon it names. */
    public void setIcon(View icon) {
        this.icon = icon;
        setOnClickListener(v -> this.icon.performClick());
        follow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (icon == null && getLabelFor() != View.NO_ID) {
            for (ViewParent parent = getParent(); icon == null && parent instanceof View; parent = parent.getParent()) {
                View found = ((View) parent).findViewById(getLabelFor());
                if (found != null) {
                    setIcon(found);
                }
            }
        }
        getViewTreeObserver().addOnPreDrawListener(follower);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(follower);
        super.onDetachedFromWindow();
    }

    /** Takes the icon's visibility; true when it changed (the frame is drawn again with the label laid out). */
    private boolean follow() {
        if (icon == null || icon.getVisibility() == getVisibility()) {
            return false;
        }
        setVisibility(icon.getVisibility());
        return true;
    }
}
