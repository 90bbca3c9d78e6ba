package cn.rongcloud.rce.kit.ui.chat.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.rongcloud.rce.kit.R;

import com.google.android.material.tabs.TabLayout;

/**
 * A TabLayout that gets the same indicator and text styling from every constructor through init.
 * Its two overrides only delegate to the superclass.
 */
public class MessageTagLayout extends TabLayout {


    public MessageTagLayout(Context context) {
        super(context);
        init();
    }

    public MessageTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void addOnTabSelectedListener(@Nullable OnTabSelectedListener listener) {
        super.addOnTabSelectedListener(listener);

    }

    /**
     * Public, so calling it again re-applies the styling over any changes made since.
     */
    public void init() {

        // The indicator follows the tab's content width instead of the whole tab.
        setTabIndicatorFullWidth(false);
        setSelectedTabIndicatorGravity(INDICATOR_GRAVITY_BOTTOM);
        setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.rce_change_text_blue));
        // This height is in pixels, not dp.
        setSelectedTabIndicatorHeight(4);
        setSelectedTabIndicator(R.drawable.rce_tab_indicator);
        // The first colour is for unselected tabs and the second for the selected tab, which
        // matches the indicator's blue.
        setTabTextColors(ContextCompat.getColor(getContext(), R.color.rce_change_text_black), ContextCompat.getColor(getContext(), R.color.rce_change_text_blue));
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
    }
}
