/*
 * Search module for apps. search() stores the keyword and calls PublicServiceTask.searchApp,
 * forwarding the returned list to searchManager on the UI thread, or an empty list on failure.
 * Each result uses one row layout: the name is highlighted over its matched range and the portrait
 * loads as a circle. A click reports the app's target id, then opens its home page URL, or its
 * public-service conversation when there is no URL. The offset methods step by pageSize, but
 * search does not read them.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.SearchAppInfo;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class AppSearchModule extends SimpleSearchModule<SearchAppInfo> {

    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.PS_APP.value;
    }

    @Override
    public void search(final String keyword) {
        // An empty keyword sends nothing, leaves searchKeyWord unchanged and never notifies
        // searchManager.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        searchKeyWord = keyword;
        PublicServiceTask.getInstance().searchApp(keyword, new SimpleResultCallback<List<SearchAppInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchAppInfo> result) {
                // Completes with the keyword this request was made for, not the possibly newer
                // field.
                searchManager.onModuleSearchComplete(AppSearchModule.this, keyword, result);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // On failure an empty list is reported, so the search still completes for this
                // keyword.
                searchManager.onModuleSearchComplete(AppSearchModule.this, keyword, new ArrayList<SearchAppInfo>());
            }
        });
    }

    @NonNull
    @Override
    public String getCategoryName(@NonNull Context context) {
        return context.getString(R.string.rce_search_ps_category);
    }

    @Override
    public int getItemViewType(SearchAppInfo itemData, int position) {
        // The layout id doubles as the view type, so every app row shares one type.
        return R.layout.rce_searchx_fragment_app_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<SearchAppInfo> data) {
        // App rows are created with inSlideFrame set to false.
        return new AppItemViewHolder(itemView, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchAppInfo item, boolean isPaused) {
        ((AppItemViewHolder) holder).update(item);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStack, SearchAppInfo searchAppInfo) {
        // Drops a second tap that KeyBoardUtil judges too close to the previous one.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        String targetId = searchAppInfo.getTargetId();
        //搜索结果ES上报
        EsReportUtils.getInstance().reportSearchResultClick("app",targetId,searchKeyWord);
        // With no home page URL, the app is opened as a public-service conversation keyed by
        // targetId.
        if (TextUtils.isEmpty(searchAppInfo.getHomePageUrl())) {
            Conversation.ConversationType type = Conversation.ConversationType.APP_PUBLIC_SERVICE;
            RongIM.getInstance().startConversation(context, type, targetId,"");
        } else {
            RouteUtils.routeToActionView(context, searchAppInfo.getHomePageUrl(), "");
        }
    }

    @Override
    public String getHint(@NonNull Context context) {
        return context.getString(R.string.rce_search_category_app);
    }

    @Override
    public int getTotalSearchResultCount(List<SearchAppInfo> data) {
        // Counts every returned item and expects a non-null list.
        return data.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }


    @Override
    public int getItemCount(List<SearchAppInfo> moduleData) {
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

    private class AppItemViewHolder extends BaseResultItemViewHolder<SearchAppInfo> {

        AppItemViewHolder(@NonNull View itemView, boolean inSlideFrame) {
            super(itemView, inSlideFrame);
        }

        @Override
        public void update(SearchAppInfo data) {
            super.update(data);
            // -1 means the name did not match the keyword
            if (data.getNameMatchStart() == -1) {
                title.setText(data.getName());
            } else {
                // Colors the matched range of the name. For example, "Mail" with 0 and 2 colors
                // "Ma", and out-of-range bounds show the name plain.
                title.setTextAndStyle(data.getName(), data.getNameMatchStart(), data.getNameMatchEnd());
            }
            // The portrait is loaded as a circle through the configured kit image engine.
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portrait.getContext(), data.getPortraitUrl(), portrait);
        }
    }
}
