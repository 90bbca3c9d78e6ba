/*
 * Runs public-service searches and shows the results in one paged list. A page-1 search first asks
 * for matching service accounts and appends them as type-1 rows, then chains a request for the
 * first page of articles, appended as type-2 rows; later pages only request articles. Every
 * request captures searchGeneration, and its reply is dropped if resetSearch has run since, so a
 * reply can never leak into a newer search. curPageNum advances on load-more and is rolled back
 * when that page fails. Pull-to-refresh resets the state and repeats the last keyword.
 */
package cn.rongcloud.rce.kit.ui.chat.publicService;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.SearchAppInfo;
import io.rong.imkit.model.SearchArticleInfo;
import io.rong.imkit.model.response.SearchPublicServiceResult;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.refresh.SmartRefreshLayout;
import io.rong.imkit.widget.refresh.api.RefreshLayout;
import io.rong.imkit.widget.refresh.listener.OnLoadMoreListener;
import io.rong.imkit.widget.refresh.listener.OnRefreshListener;
import io.rong.imkit.widget.refresh.wrapper.RongRefreshFooter;
import io.rong.imkit.widget.refresh.wrapper.RongRefreshHeader;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class PublicServiceSearchFragment extends BaseFragment
        implements OnRefreshListener, OnLoadMoreListener {
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PublicServiceSearchResultAdapter mAdapter;
    private TextView tvEmpty;
    private String keywords;
    /**
     * Sent as the page size of each article request, and used with the reply's total to decide
     * whether another page exists.
     */
    private int perPageNum = 20;
    /**
     * 1-based. onLoadMore increments it before the request, and a failed later page decrements it
     * again.
     */
    private int curPageNum = 1;
    /**
     * Bumped by resetSearch so responses belonging to an earlier search are ignored.
     */
    private int searchGeneration = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_public_service_search, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        tvEmpty = view.findViewById(R.id.tv_empty);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setNestedScrollingEnabled(false);
        refreshLayout.setRefreshHeader(new RongRefreshHeader(getContext()));
        refreshLayout.setRefreshFooter(new RongRefreshFooter(getContext()));
        refreshLayout.setEnableOverScrollDrag(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        // Load-more stays off while the rows do not fill the view, so a short first page does not
        // trigger page 2 by itself.
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        DividerItemDecoration dividerDecorator =
                new DividerItemDecoration(
                        getContext(),
                        1,
                        1,
                        getContext()
                                .getResources()
                                .getColor(
                                        com.brivario.schedule.R.color.rce_change_gray_line));
        recyclerView.addItemDecoration(dividerDecorator);
        recyclerView.setLayoutManager(layoutManager);
        // Starts empty. Service rows and article rows from all pages are appended into this one
        // list.
        mAdapter = new PublicServiceSearchResultAdapter(new ArrayList<SearchPublicServiceResult>());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Incrementing the generation invalidates any callback still in flight. Both the list and the
     * empty text are hidden until a new reply decides which one to show.
     */
    public void resetSearch() {
        curPageNum = 1;
        searchGeneration++;
        mAdapter.clear();
        recyclerView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
    }

    /**
     * Uses the current curPageNum, so callers run resetSearch first to start from page 1.
     */
    public void startSearch(String keywords) {
        search(keywords, curPageNum);
    }

    private void search(final String keywords, final int pageNum) {
        // Also covers onRefresh before any search has stored a keyword, when the field is still
        // null. Only the refresh spinner is stopped, not load-more.
        if (TextUtils.isEmpty(keywords)) {
            ToastUtil.showToast(R.string.rce_please_input_search_key_word);
            refreshLayout.finishRefresh();
            return;
        }
        // Stored so that refresh and load-more repeat the same keyword.
        this.keywords = keywords;
        // Captured now and compared in the callbacks against the field, which resetSearch may have
        // changed by the time the reply arrives.
        final int generation = searchGeneration;
        if (pageNum == 1) {
            PublicServiceTask.getInstance().searchApp(keywords, new SimpleResultCallback<List<SearchAppInfo>>() {
                @Override public void onSuccessOnUiThread(List<SearchAppInfo> result) {
                    if (generation != searchGeneration) return;
                    if (result != null && !result.isEmpty()) {
                        List<SearchPublicServiceResult> appResult = new ArrayList<>();
                        for (SearchAppInfo info : result) {
                            // 1: 公众号
                            appResult.add(new SearchPublicServiceResult(info, 1));
                        }
                        // loadMore appends, so these service rows come before any article rows on
                        // page 1.
                        mAdapter.loadMore(appResult);
                        if (!appResult.isEmpty()) {
                            recyclerView.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        }
                    }
                    // The article search runs even when no service matched, so a keyword that
                    // matches only articles still finds results. When the service query fails, the
                    // article query is skipped.
                    searchArticlesFromServer(keywords, pageNum);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    if (generation != searchGeneration) return;
                    super.onFailOnUiThread(errorCode);
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                    recyclerView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            });
        } else {
            searchArticlesFromServer(keywords, pageNum);
        }
    }

    private void searchArticlesFromServer(final String keywords, final int pageNum) {
        final int generation = searchGeneration;
        PublicServiceTask.getInstance().searchArticleFromServer(keywords, pageNum, perPageNum, new SimpleResultCallback<BaseResult<List<SearchArticleInfo>>>() {
            @Override public void onSuccessOnUiThread(BaseResult<List<SearchArticleInfo>> result) {
                if (generation != searchGeneration) return;
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // A reply with no data only stops the spinners. List visibility and the load-more
                // flag stay as they were.
                if (result.getData() == null) {
                    return;
                }
                List<SearchArticleInfo> articleList = result.getData();
                List<SearchPublicServiceResult> psResultList = new ArrayList<>();
                for (SearchArticleInfo info : articleList) {
                    // 2: 文章
                    psResultList.add(new SearchPublicServiceResult(info, 2));
                }
                mAdapter.loadMore(psResultList);
                // The check covers the whole adapter, not just this page, so service rows alone
                // keep the list visible when no article matched.
                if (mAdapter.getData().isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    return;
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                }
                // Uses curPageNum rather than pageNum. With 20 per page on page 2, a total of 45
                // gives 40 < 45, so more pages exist; a total of 40 gives false and disables
                // load-more.
                boolean hasNextPage = perPageNum * curPageNum < result.getTotal();
                refreshLayout.setEnableLoadMore(hasNextPage);
            }

            @Override public void onFailOnUiThread(RceErrorCode errorCode) {
                if (generation != searchGeneration) return;
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                ToastUtil.showToast(errorCode.getMessage());
                // Rolls back only when the failed page is still the current one and beyond page 1,
                // so the next load-more asks for the same page again. For example, a failure on
                // page 3 sets curPageNum to 2, and the next onLoadMore requests page 3 again.
                if (pageNum > 1 && pageNum == curPageNum) {
                    curPageNum--;
                }
                if (mAdapter.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // Incremented before the request; on failure searchArticlesFromServer undoes this.
        curPageNum++;
        search(keywords, curPageNum);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Returns to page 1 with a new generation, then repeats the stored keyword. The keyword
        // may be null if no search has run yet.
        resetSearch();
        search(keywords, curPageNum);
    }

    /**
     * Uses one item layout for both kinds of result and picks the binding by the runtime type of
     * the item's info object rather than by a view type.
     */
    private static class PublicServiceSearchResultAdapter extends BaseRecyclerAdapter<SearchPublicServiceResult> {
        public PublicServiceSearchResultAdapter(List<SearchPublicServiceResult> list) {
            super(list);
        }

        @Override protected int getItemLayoutId(int viewType) {
            return R.layout.rce_item_public_service_search_result;
        }

        @Override protected void bindData(RecyclerViewHolder holder, int position, SearchPublicServiceResult item) {
            ImageView ivIcon = holder.findViewById(R.id.image);
            TextView tvName = holder.getTextView(R.id.tv_title);
            TextView tvSource = holder.getTextView(R.id.tv_source);
            TextView tvSendTime = holder.getTextView(R.id.tv_send_time);
            View llyBottom = holder.getView(R.id.llyBottom);
            final Object info = item.getInfo();
            if (info instanceof SearchAppInfo) {
                SearchAppInfo appInfo = (SearchAppInfo) info;
                tvName.setText(appInfo.getName());
                GlideKitImageEngine.getInstance().loadImage(ivIcon.getContext(), appInfo.getPortraitUrl(), ivIcon);
                // Service rows hide the bottom section that holds the source and send time;
                // article rows show it.
                llyBottom.setVisibility(View.GONE);
            } else if (info instanceof SearchArticleInfo) {
                SearchArticleInfo article = (SearchArticleInfo) info;
                tvSource.setText(article.getFromUser().getName());
                tvSendTime.setText(article.getShowTime());
                tvName.setText(article.getContent().getTitle());
                GlideKitImageEngine.getInstance().loadImage(ivIcon.getContext(), article.getContent().getPicurl(), ivIcon);
                llyBottom.setVisibility(View.VISIBLE);
            }
            // A tapped service row opens an APP_PUBLIC_SERVICE conversation with its target id. A
            // tapped article row routes to the article detail screen with its target id, title and
            // URL.
            holder.itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override public void onNoDoubleClick(View v) {
                    if (info instanceof SearchAppInfo) {
                        SearchAppInfo appInfo = (SearchAppInfo) info;
                        RongIM.getInstance().startConversation(holder.getContext(),
                            Conversation.ConversationType.APP_PUBLIC_SERVICE, appInfo.getTargetId(), appInfo.getName());
                    } else if (info instanceof SearchArticleInfo) {
                        SearchArticleInfo article = (SearchArticleInfo) info;
                        RouteUtils.routeToPSArticleDetailsActivity(holder.getContext(), article.getTargetId(), article.getContent().getTitle(), article.getContent().getUrl());
                    }
                }
            });
        }
    }
}
