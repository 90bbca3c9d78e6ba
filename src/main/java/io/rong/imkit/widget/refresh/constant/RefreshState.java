package io.rong.imkit.widget.refresh.constant;

/** Where a pull-to-refresh list stands. */
public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    Refreshing,
    PullUpToLoad,
    ReleaseToLoad,
    Loading,
    NoMoreData
}
