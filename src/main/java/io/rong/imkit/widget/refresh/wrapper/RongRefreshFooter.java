/*
 * A centered, gray, 13 sp TextView with 14 dp of vertical padding, used as the load-more footer.
 * onStateChanged sets one of four string resources according to the state the layout reports.
 */
package io.rong.imkit.widget.refresh.wrapper;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import io.rong.imkit.R;
import io.rong.imkit.widget.refresh.api.RefreshComponent;
import io.rong.imkit.widget.refresh.constant.RefreshState;

/** The list footer that tells whether pulling will load more, when it is loading and when no more is to come. */
public class RongRefreshFooter extends AppCompatTextView implements RefreshComponent {

    public RongRefreshFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(Color.GRAY);
        // Converts 14 dp to pixels: at density 3 this is 42 pixels top and bottom.
        int padding = Math.round(14 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(RefreshState state) {
        // Only ReleaseToLoad, Loading and NoMoreData have their own text. Every other state,
        // including None, shows the pulling text.
        switch (state) {
            case ReleaseToLoad:
                setText(R.string.rc_refresh_footer_release);
                break;
            case Loading:
                setText(R.string.rc_refresh_footer_loading);
                break;
            case NoMoreData:
                setText(R.string.rc_refresh_footer_nothing);
                break;
            default:
                setText(R.string.rc_refresh_footer_pulling);
                break;
        }
    }
}
