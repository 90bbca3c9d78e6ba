package io.rong.imkit.widget.refresh.api;

/** A list that refreshes when pulled down at its top and loads more when pulled up at its end. */
public interface RefreshLayout {

    RefreshLayout finishRefresh();

    RefreshLayout finishLoadMore();

    /** success false: the load failed and may be tried again. */
    RefreshLayout finishLoadMore(boolean success);

    /** Ends the load and shows that nothing more is to come. */
    RefreshLayout finishLoadMoreWithNoMoreData();

    RefreshLayout setNoMoreData(boolean noMoreData);

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout setEnableLoadMore(boolean enabled);
}
