/*
 * A centered, gray, 13 sp TextView with 14 dp of vertical padding, used as the pull-to-refresh
 * header. Its text follows the state it is given.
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

/** The list header that tells whether pulling will refresh and when it is refreshing. */
public class RongRefreshHeader extends AppCompatTextView implements RefreshComponent {

    public RongRefreshHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(Color.GRAY);
        int padding = Math.round(14 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
    }

    @Override
    public View getView() {
        // The component is its own view, so the layout adds this TextView directly.
        return this;
    }

    @Override
    public void onStateChanged(RefreshState state) {
        // Only ReleaseToRefresh and Refreshing have their own text. Every other state, NoMoreData
        // included, shows the pulling text.
        switch (state) {
            case ReleaseToRefresh:
                setText(R.string.rc_refresh_header_release);
                break;
            case Refreshing:
                setText(R.string.rc_refresh_header_refreshing);
                break;
            default:
                setText(R.string.rc_refresh_header_pulling);
                break;
        }
    }
}
