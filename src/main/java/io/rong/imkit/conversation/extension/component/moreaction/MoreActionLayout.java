/*
 * Shows one button per action in a horizontal bar, each an icon over its label and all sharing the
 * width equally. addActions appends buttons in list order and clearActions empties the bar. A tap
 * hands the fragment given by setFragment to the action, so setFragment must run before taps do
 * anything. refreshView enables or dims every button at once.
 */
package io.rong.imkit.conversation.extension.component.moreaction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar of actions shown while items are being selected: one button (icon over text) per
 * action, side by side. A tap runs the action on the fragment; refreshView(false) greys them out
 * while nothing is selected.
 */
public class MoreActionLayout extends LinearLayout {

    private static final int ICON_SIZE_DP = 24;

    /**
     * Kept in step with buttons: the action and its button are added together and cleared
     * together.
     */
    private final List<IClickActions> actions = new ArrayList<>();
    private final List<View> buttons = new ArrayList<>();
    private Fragment fragment;

    public MoreActionLayout(Context context) {
        this(context, null);
    }

    public MoreActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void addActions(List<IClickActions> newActions) {
        if (newActions == null) {
            return;
        }
        for (IClickActions action : newActions) {
            addAction(action);
        }
    }

    private void addAction(final IClickActions action) {
        Context context = getContext();
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        Drawable drawable = action.obtainDrawable(context);
        icon.setImageDrawable(drawable);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_SIZE_DP,
                getResources().getDisplayMetrics());
        button.addView(icon, new LayoutParams(size, size));
        TextView text = new TextView(context);
        text.setText(action.obtainDrawableText(context));
        text.setGravity(Gravity.CENTER);
        button.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Before setFragment has run, or after it was given null, a tap does nothing.
        button.setOnClickListener(v -> {
            if (fragment != null) {
                action.onClick(fragment);
            }
        });
        // Width 0 with weight 1 makes the buttons share the bar's width equally, however many
        // there are.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actions.add(action);
        buttons.add(button);
    }

    /** Removes all actions. */
    public void clearActions() {
        // The views and both lists are emptied together so the lists never point at buttons that
        // are no longer shown.
        removeAllViews();
        actions.clear();
        buttons.clear();
    }

    /** Whether the actions can be tapped (something is selected). */
    public void refreshView(boolean enable) {
        // Only buttons that exist now are changed; buttons added afterwards start enabled at full
        // opacity until the next call.
        for (View button : buttons) {
            button.setEnabled(enable);
            // Disabled buttons are dimmed to 40% opacity rather than hidden, so the bar keeps its
            // layout.
            button.setAlpha(enable ? 1f : 0.4f);
        }
    }
}
