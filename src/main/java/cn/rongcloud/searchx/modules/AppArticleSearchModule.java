/*
 * Search module for public-service articles. search() stores the keyword and asks
 * PublicServiceTask for articles, then hands the result list to searchManager on the UI thread, or
 * an empty list on failure. Every row uses one layout and a private holder that fills title,
 * source, time and picture. onItemClick reports the click, then opens the article details screen,
 * or the sender's public-service conversation when the article has no URL. The offset methods step
 * by pageSize from zero, but the request itself does not read them.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.SearchArticleInfo;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class AppArticleSearchModule extends SimpleSearchModule<SearchArticleInfo> {

    @Override
    public int getPriority() {
        // Ordering weight taken from the PS_ARTICLE priority entry.
        return SearchModuleConfig.Priority.PS_ARTICLE.value;
    }

    @Override
    public void search(final String keyword) {
        // An empty or null keyword sends nothing and never notifies searchManager, and
        // searchKeyWord keeps its previous value.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
         // Stored before the request so getSearchWord and click reporting see the latest keyword.
         searchKeyWord = keyword;
        searchArticle(keyword);
    }

    private void searchArticle(final String keyword) {
        // Passes the fixed arguments 1 and 10000 rather than pageOffset and pageSize, so
        // changeOffset has no effect on this request.
        PublicServiceTask.getInstance().searchArticleFromServer(keyword, 1, 10000, new SimpleResultCallback<BaseResult<List<SearchArticleInfo>>>() {
            @Override
            public void onSuccessOnUiThread(BaseResult<List<SearchArticleInfo>> result) {
                // Completes with the keyword captured for this request, not the field, which a
                // newer search may already have replaced.
                searchManager.onModuleSearchComplete(AppArticleSearchModule.this, keyword, result.getData());
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // On failure an empty list is reported, so the manager still gets an answer for
                // this keyword.
                searchManager.onModuleSearchComplete(AppArticleSearchModule.this, keyword, new ArrayList<SearchArticleInfo>());
            }
        });
    }

    @NonNull
    @Override
    public String getCategoryName(@NonNull Context context) {
        return context.getString(R.string.rce_search_ps_article_category);
    }

    @Override
    public int getItemViewType(SearchArticleInfo itemData, int position) {
        // The layout resource id serves as the view type, so every article row shares one type.
        return R.layout.rce_searchx_fragment_public_service_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<SearchArticleInfo> data) {
        // Article rows are created with inSlideFrame set to false.
        return new AppArticleItemViewHolder(itemView, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchArticleInfo item, boolean isPaused) {
        ((AppArticleItemViewHolder)holder).update(item);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStack, SearchArticleInfo searchAppInfo) {
        // Drops a second tap that KeyBoardUtil judges too close to the previous one.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        String articleId = searchAppInfo.getUid();
        // With no content or an empty URL, the click falls back to the sender's conversation.
        if (searchAppInfo.getContent() == null || TextUtils.isEmpty(searchAppInfo.getContent().getUrl())) {
            Conversation.ConversationType type = Conversation.ConversationType.APP_PUBLIC_SERVICE;
            String fromUserId = searchAppInfo.getFromUser() != null ? searchAppInfo.getFromUser().getId() : null;
            // The reported id prefers the article uid and otherwise uses the sender id. Either one
            // may be null.
            String itemId = !TextUtils.isEmpty(articleId) ? articleId : fromUserId;
            //搜索结果ES上报
            EsReportUtils.getInstance().reportSearchResultClick("public_service", itemId, searchKeyWord);
            // Without a sender id the click is still reported, but nothing opens.
            if (fromUserId != null) {
                RongIM.getInstance().startConversation(context, type, fromUserId, "");
            }

        } else {
            String articleUrl = searchAppInfo.getContent().getUrl();
            String title = searchAppInfo.getContent().getTitle();
            //搜索结果ES上报
            EsReportUtils.getInstance().reportSearchResultClick("public_service", articleId, searchKeyWord);

            // Opens the article details screen with the article's id, title and URL.
            RouteUtils.routeToPSArticleDetailsActivity(context, articleId, title, articleUrl);
        }
    }


    @Override
    public String getHint(@NonNull Context context) {
        return context.getString(R.string.rce_search_category_article);
    }


    @Override
    public int getTotalSearchResultCount(List<SearchArticleInfo> data) {
        // Counts every returned item. Unlike getItemCount, this expects a non-null list.
        return data.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }


    @Override
    public int getItemCount(List<SearchArticleInfo> moduleData) {
        if (moduleData == null) {
            return 0;
        }
        return moduleData.size();
    }

    @Override
    public void changeOffset() {
        // Advances by one page, for example from 0 to pageSize.
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    /**
     * Row holder for one article. Besides filling its views, it installs its own click listener on
     * the row.
     */
    private class AppArticleItemViewHolder extends BaseResultItemViewHolder<SearchArticleInfo> {
        private ImageView image;
        private TextView tvTitle;
        private TextView tvSource;
        private TextView tvSendTime;

        AppArticleItemViewHolder(@NonNull View itemView, boolean inSlideFrame) {
            super(itemView, inSlideFrame);
            image = itemView.findViewById(R.id.image);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSource = itemView.findViewById(R.id.tv_source);
            tvSendTime = itemView.findViewById(R.id.tv_send_time);
        }

        @Override
        public void update(SearchArticleInfo data) {
            super.update(data);
            // super.update runs before this check, even for null data.
            if (data == null) {
                return;
            }
            // Fields with no source data are not cleared, so a recycled row keeps its earlier
            // title or source.
            if (data.getContent() != null) {
                String title = data.getContent().getTitle();
                tvTitle.setText(title);
            }
            if (data.getFromUser() != null) {
                String sourceName = data.getFromUser().getName();
                tvSource.setText(sourceName);
            }
            // Final copy of the article link for the click listener below. It is empty when the
            // item has no content.
            final String finalLink;
            if (data.getContent() != null) {
                String url = data.getContent().getPicurl();
                finalLink = data.getContent().getUrl();
                GlideKitImageEngine.getInstance().loadImage(image.getContext(), url, image);
            } else {
                finalLink = "";
            }
            String showTime = data.getShowTime();
            tvSendTime.setText(showTime);

            // Replaced on every bind so the listener refers to this item's link. An empty link
            // makes the tap do nothing.
            itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (TextUtils.isEmpty(finalLink)) {
                        return;
                    }
                    RouteUtils.routeToActionView(itemView.getContext(), finalLink, "");
                }
            });
        }
    }

}
