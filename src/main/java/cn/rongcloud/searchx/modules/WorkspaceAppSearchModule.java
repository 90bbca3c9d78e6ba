/*
 * Provides the workspace-app category of search: each keyword is sent to a remote search service,
 * and the returned app list is handed to the shared search manager, then rendered and opened on
 * tap. search records the keyword and enqueues an asynchronous request. Both its success and error
 * callbacks end in onModuleSearchComplete. Results use a single row layout through the inner view
 * holder, and a click routes to a screen chosen by the app's code. Paging is not used beyond
 * resetting the inherited offset to zero.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.service.ISearchService;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;

import io.rong.common.RLog;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.WorkspaceAppInfo;
import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkspaceAppSearchModule extends SimpleSearchModule<WorkspaceAppInfo> {
    private static final String TAG = "WorkspaceAppSearchModule";
    /**
     * Retrofit service proxy built once in the constructor and reused for every search.
     */
    private final ISearchService iSearchService;

    public WorkspaceAppSearchModule() {
        iSearchService = RetrofitClient.newInstance().createService(ISearchService.class);
    }

    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.WORK_SPACE_APP.value;
    }

    @Override
    public void search(final String keyword) {
        // Stored so getSearchWord returns the keyword of the latest request; it is set before the
        // response arrives.
        searchKeyWord = keyword;
        // The service takes a list of keywords in a map under "keywords", so a single keyword
        // becomes a one-element list, e.g. "mail" is sent as {keywords=[mail]}.
        List<String> keywords = new ArrayList<>();
        keywords.add(keyword);
        Map<String, Object> params = new HashMap<>();
        params.put("keywords", keywords);
        iSearchService.searchWorkspaceApp(ISearchService.WORKSPACE_APP_SEARCH, params).enqueue(new ResultCallBack<List<WorkspaceAppInfo>>() {
                    @Override
                    public void onResponse(List<WorkspaceAppInfo> workspaceApps) {
                        // The captured keyword, not searchKeyWord, is reported, so a late response
                        // stays tied to the keyword that produced it even if a newer search has
                        // started.
                        searchManager.onModuleSearchComplete(WorkspaceAppSearchModule.this, keyword, workspaceApps);
                    }

                    @Override
                    public void onError(ErrorCodeResult result) {
                        // A failed request reports an empty list rather than nothing, so the
                        // manager still receives this module's result for the keyword.
                        searchManager.onModuleSearchComplete(WorkspaceAppSearchModule.this, keyword, new ArrayList<WorkspaceAppInfo>());
                    }
                });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.qf_txt_workspace_app_title);
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.qf_txt_workspace_app_placeholder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, WorkspaceAppInfo item, boolean isLastPosition) {
        // Only the holder type made by onCreateViewHolder is bound; any other holder is logged by
        // class name and left unbound.
        if (holder instanceof WorkspaceAppSearchViewHolder){
            ((WorkspaceAppSearchViewHolder) holder).update(item);
        }else {
            RLog.e(TAG, holder.getClass() + "");
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager searchBackStack, WorkspaceAppInfo item) {
        // Returns early when KeyBoardUtil reports a fast double click, so that tap is neither
        // tracked nor routed.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        // Records the click as an analytics event with the app name and a fixed category string
        // before navigating.
        RadarUtils.getInstance().onEventVersion2("click_search_result", item.getName(), "workspace-app");
        String appCode = item.getAppCode();
        boolean isVpn = item.getVpnFlag();
        String url = item.getAndroidUrl();
        String appName = item.getName();
        // Three specific app codes each get their own route: "101" passes URL, name, code and VPN
        // flag to a web page opened by app code, while "104" and "109" ignore the URL and open
        // fixed screens.
        if (TextUtils.equals(appCode, "101")) {
            RouteUtils.routeToWebActivityByAppCode(context, url, appName, appCode, isVpn, true);
        } else if (TextUtils.equals(appCode, "104")) {
            RouteUtils.routeToOAInnerActivity(context);
        } else if (TextUtils.equals(appCode, "109")) {
            RouteUtils.routeToVpnInstallTipsActivity(context);
        } else {
            // Any other code, including a null one, opens the Android URL in a generic web page
            // with an empty title.
            RouteUtils.routeToWebActivity(context, item.getAndroidUrl(), "", item.getVpnFlag(), true);
        }
    }

    @Override
    public int getItemViewType(WorkspaceAppInfo item, int position) {
        // Every item returns the same layout id as its view type, so one holder type serves the
        // whole list.
        return R.layout.rce_searchx_workspace_app_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<WorkspaceAppInfo> list) {
        // Keyword highlighting is off for these rows; update writes the plain app name into the
        // title.
        return new WorkspaceAppSearchViewHolder(itemView, false);
    }

    @Override
    public int getTotalSearchResultCount(List<WorkspaceAppInfo> items) {
        return items.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List<WorkspaceAppInfo> items) {
        // A null list counts as zero items instead of throwing.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public void resetOffset() {
        // Within this class pageOffset is only ever set here, and changeOffset leaves it
        // unchanged.
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void changeOffset() {
    }

    private class WorkspaceAppSearchViewHolder extends BaseResultItemViewHolder<WorkspaceAppInfo> {
        public WorkspaceAppSearchViewHolder(View itemView, boolean shouldKeyWordHighLight) {
            super(itemView, shouldKeyWordHighLight);
        }

        @Override
        public void update(WorkspaceAppInfo item) {
            // The base update runs first, then the icon is loaded into the inherited portrait view
            // and the name written to title.
            super.update(item);
            Context context = title.getContext();
            GlideKitImageEngine.getInstance().loadImage(context, item.getIcon(), portrait);
            title.setText(item.getName());
        }
    }
}
