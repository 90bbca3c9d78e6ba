/*
 * Searches public service accounts and their articles by keyword and shows both in one paged
 * pull-to-refresh list. A page-1 search first asks for matching accounts, turns them into result
 * items tagged type 1 and appends them, then requests the first page of articles; later pages
 * request only articles. Each request remembers the search generation current when it was sent,
 * and resetSearch bumps that counter, so replies from an earlier search are dropped. Without
 * resetSearch first, a page-1 search appends to the rows already shown.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.PublicServiceWithArticleInfo;
import io.rong.imkit.model.SearchAppInfo;
import io.rong.imkit.model.response.SearchPublicServiceWithArticleRepo;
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

/**
 * Acts as its own refresh and load-more listener, so both gestures call back into search with the
 * stored keywords.
 */
public class PublicServiceSearchFragment extends BaseFragment implements OnRefreshListener, OnLoadMoreListener {

    private RecyclerView recyclerView;
    private PublicServiceSearchResultAdapter mAdapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Stays null until the first non-empty search, so a gesture before that only shows the
     * empty-keyword toast.
     */
    private String keywords;
    /**
     * Not sent with the request; it is used only in the check on whether more pages exist.
     */
    private int perPageNum = 20;
    /**
     * Page number last returned by the server: 0 before any reply and set to 1 by resetSearch.
     */
    private int curPageNum = 0;
    /**
     * Bumped by resetSearch so responses belonging to an earlier search are ignored.
     */
    private int searchGeneration = 0;
    private TextView tvEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_public_service_search,null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        tvEmpty = view.findViewById(R.id.tv_empty);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        //禁用嵌套滚动
        refreshLayout.setNestedScrollingEnabled(false);
        refreshLayout.setRefreshHeader(new RongRefreshHeader(getContext()));
        refreshLayout.setRefreshFooter(new RongRefreshFooter(getContext()));
        refreshLayout.setEnableOverScrollDrag(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), 1, 1, getContext().getResources().getColor(com.brivario.schedule.R.color.rce_change_gray_line));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(manager);
        // Starts empty; account and article results are only appended through loadMore and removed
        // only by resetSearch.
        mAdapter = new PublicServiceSearchResultAdapter(new ArrayList<PublicServiceWithArticleInfo>());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Sets the page back to 1, drops replies still in flight by bumping the generation, clears the
     * rows and hides both the list and the empty text until a reply arrives.
     */
    public void resetSearch() {
        curPageNum = 1;
        searchGeneration++;
        mAdapter.clear();
        recyclerView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
    }

    public void search(String keywords, int pageNum) {
        // Empty keywords stop any running refresh or load-more animation and return without
        // changing the stored keywords or the list.
        if(TextUtils.isEmpty(keywords)) {
            ToastUtil.showToast("请输入搜索关键字");
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            return;
        }
        this.keywords = keywords;
        // Captured so each callback can tell whether resetSearch ran while the request was in
        // flight.
        final int generation = searchGeneration;
        // Only the first page includes account matches; they are placed ahead of the article
        // results, which are requested only after the account search succeeds.
        if(pageNum == 1) {
            PublicServiceTask.getInstance().searchApp(keywords, new SimpleResultCallback<List<SearchAppInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<SearchAppInfo> searchAppInfoList) {
                    if(generation != searchGeneration) return;
                    if(searchAppInfoList != null && searchAppInfoList.size() > 0) {
                        List<PublicServiceWithArticleInfo>  resultList = new ArrayList<>();
                        for(SearchAppInfo searchApp : searchAppInfoList) {
                            PublicServiceWithArticleInfo publicServiceWithArticleInfo = new PublicServiceWithArticleInfo();
                            //公众号结果，不是来自于文章搜索接口
                            publicServiceWithArticleInfo.setResultType(1);

                            PublicServiceWithArticleInfo.FromUserInfo fromUserInfo = new PublicServiceWithArticleInfo.FromUserInfo();
                            fromUserInfo.setId(searchApp.getTargetId());

                            PublicServiceWithArticleInfo.ArticleInfo articleInfo = new PublicServiceWithArticleInfo.ArticleInfo();
                            articleInfo.setPicurl(searchApp.getPortraitUrl());
                            articleInfo.setTitle(searchApp.getName());
                            publicServiceWithArticleInfo.setContent(articleInfo);

                            publicServiceWithArticleInfo.setFromUser(fromUserInfo);

                            resultList.add(publicServiceWithArticleInfo);
                        }

                        //先填充一部分搜索结果进去
                        mAdapter.loadMore(resultList);
                        if(resultList.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        }

                    }
                    searchArticlesFromServer(keywords, pageNum);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    if(generation != searchGeneration) return;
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

    private void searchArticlesFromServer(String keywords, int pageNum) {
        // Captured at request time; for page 1 it equals the generation the account reply has just
        // checked.
        final int generation = searchGeneration;
        PublicServiceTask.getInstance().searchAppWithArticleFromServer(keywords, pageNum, new SimpleResultCallback<SearchPublicServiceWithArticleRepo.SearchPublicServiceWithArticleRepoInfo>() {
            @Override
            public void onSuccessOnUiThread(SearchPublicServiceWithArticleRepo.SearchPublicServiceWithArticleRepoInfo searchPublicServiceWithArticleRepoInfo) {
                if(generation != searchGeneration) return;
                // Animations end before the null check, so an empty reply still stops the
                // spinners.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                if(searchPublicServiceWithArticleRepoInfo == null) return;
                // The server's page number replaces the local one, so load-more asks for the page
                // after the one actually returned.
                curPageNum = searchPublicServiceWithArticleRepoInfo.getPageNum();
                int total = searchPublicServiceWithArticleRepoInfo.getTotal();
                List<PublicServiceWithArticleInfo> publicServiceInfoWithArticleList = searchPublicServiceWithArticleRepoInfo.getList();

                mAdapter.loadMore(publicServiceInfoWithArticleList);
                // Emptiness is judged on the whole list, so on page 1 account rows alone keep the
                // list visible when no article matched.
                if(mAdapter.getData().size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    if(publicServiceInfoWithArticleList != null && publicServiceInfoWithArticleList.size() > 0) {
                        for(PublicServiceWithArticleInfo data : publicServiceInfoWithArticleList) {
                            // Article items are tagged 0 so a click opens the article page instead
                            // of a conversation.
                            data.setResultType(0);
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                    }

                    // With 20 per page, page 2 and total 35 give 40 >= 35, so load-more turns off;
                    // with total 50 it stays on. This check is skipped when the list is empty,
                    // leaving load-more as it was.
                    if((curPageNum * perPageNum) >= total) {
                        refreshLayout.setEnableLoadMore(false);
                    } else {
                        refreshLayout.setEnableLoadMore(true);

                    }
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if(generation != searchGeneration) return;
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                ToastUtil.showToast(errorCode.getMessage());
                // A failed later page keeps the rows already loaded visible; only an empty list
                // switches to the empty text.
                if(mAdapter.isEmpty()) {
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
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // With curPageNum 2 this requests page 3, which goes straight to the article search.
        search(keywords, curPageNum + 1);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // resetSearch has just set curPageNum to 1, so refresh always reruns the full page-1
        // search, account results included.
        resetSearch();
        search(keywords, curPageNum);
    }

    private class PublicServiceSearchResultAdapter extends BaseRecyclerAdapter<PublicServiceWithArticleInfo> {

        public PublicServiceSearchResultAdapter(List<PublicServiceWithArticleInfo> dataSource) {
            super(dataSource);
        }

        @Override
        protected int getItemLayoutId(int viewType) {
            return R.layout.rce_item_public_service_search_result;
        }

        @Override
        protected void bindData(@NonNull RecyclerViewHolder holder, int position, PublicServiceWithArticleInfo mData) {
            ImageView ivImage = holder.findViewById(R.id.image);
            TextView tvTitle = holder.getTextView(R.id.tv_title);
            TextView tvSource = holder.getTextView(R.id.tv_source);
            TextView tvSendTime = holder.getTextView(R.id.tv_send_time);

            // Account items built in search set only the id, title and picture, so their source
            // and time show the model's unset values.
            int resultType = mData.getResultType();
            String title = mData.getContent().getTitle();
            String id = mData.getFromUser().getId();
            String fromName = mData.getFromUser().getName();
            String showTime = mData.getShowTime();
            String picurl = mData.getContent().getPicurl();
            String link = mData.getContent().getUrl();

            GlideKitImageEngine.getInstance().loadImage(ivImage.getContext(), picurl, ivImage);
            tvTitle.setText(title);
            tvSource.setText(fromName);
            tvSendTime.setText(showTime);

            // A new listener is set on every bind, so a recycled row acts on the item it now
            // shows.
            holder.itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Type 1 marks an account result and opens its public-service conversation by
                    // target id, with the title as the name.
                    if(resultType == 1) {
                        RongIM.getInstance().startConversation(holder.getContext(), Conversation.ConversationType.APP_PUBLIC_SERVICE, id, title);
                    } else {
                        if(TextUtils.isEmpty(link)) return;
                        RouteUtils.routeToPSArticleDetailsActivity(holder.getContext(), mData.getUid(), title, link);
                    }

                }
            });
        }
    }
}
