package io.rong.imkit.widget.refresh.api;

import android.view.View;

import io.rong.imkit.widget.refresh.constant.RefreshState;

/** The header or footer of a pull-to-refresh list: a view that shows the list's state. */
public interface RefreshComponent {

    View getView();

    void onStateChanged(RefreshState state);
}
