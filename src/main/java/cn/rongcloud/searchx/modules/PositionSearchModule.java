/*
 * Searches job positions on the server through UserTask, using the inherited page size and offset,
 * and hands the results, or an empty list on failure, to the SearchManager. Each row shows the
 * position name with its match highlighted, a count, a fixed position icon, and an organization
 * path built from data inside the result item, with the path line hidden when there is none.
 * Clicking a row opens no page. Instead it builds a PositionStaffSearchModule for that position,
 * shares this module's click listener and SearchManager with it, and starts a sub-search titled
 * with the item's name.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.OrganizationHelper;
import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;

public class PositionSearchModule extends SimpleSearchModule<SearchStaffInfo> {

    private static final String TAG = "PositionSearchModule";

    @Override
    public void search(String keyword) {
        searchKeyWord = keyword;
        UserTask.getInstance()
                .searchPositionFromServer(
                        keyword,
                        pageSize,
                        pageOffset,
                        new SimpleResultCallback<List<SearchStaffInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<SearchStaffInfo> userInfoResults) {
                                // The manager is notified before the count is updated, so during
                                // onModuleSearchComplete getTotalSearchResultCount still returns
                                // the previous value.
                                searchManager.onModuleSearchComplete(
                                        PositionSearchModule.this, keyword, userInfoResults);
                                // A null result leaves the previous totalSearchResultCount
                                // unchanged.
                                if (userInfoResults != null) {
                                    totalSearchResultCount = userInfoResults.size();
                                    SLog.i(
                                            "Teams-Log",
                                            TAG,
                                            "totalSearchResultCount = " + totalSearchResultCount);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode e) {
                                super.onFailOnUiThread(e);
                                searchManager.onModuleSearchComplete(
                                        PositionSearchModule.this, keyword, new ArrayList<>());
                            }
                        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_position_category);
    }

    @Override
    public int getItemViewType(SearchStaffInfo searchGroupInfo, int position) {
        int viewType = R.layout.rce_searchx_fragment_position_result_item;
        // The choice is made from the position argument against NORMAL_TYPE (0) and FOOT_TYPE (1).
        // Any other value uses the result layout.
        if (position == NORMAL_TYPE) {
            return R.layout.rce_searchx_fragment_position_result_item;
        } else if (position == FOOT_TYPE) {
            return R.layout.rce_searchx_item_footview;
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List list) {
        if (viewType == R.layout.rce_searchx_fragment_position_result_item) {
            // The false passed here has no effect, because PositionItemViewHolder always asks its
            // base for the larger avatar.
            return new PositionItemViewHolder(view, false);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(view, list);
        } else {
            return null;
        }
    }

    @Override
    public int getTotalSearchResultCount(List list) {
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List list) {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public void changeOffset() {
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

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder, SearchStaffInfo searchStaffInfo, boolean logMatchRichContentItem) {
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(logMatchRichContentItem);
        } else {
            ((PositionItemViewHolder) holder).update(searchStaffInfo);
        }
    }

    @Override
    public void onItemClick(
            Context context, BackStackManager backStackManager, SearchStaffInfo searchStaffInfo) {
        // Rapid repeated taps are dropped, so only one sub-search starts.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        // The listener and onInit are applied before startSubSearch, so the sub-module already has
        // the manager and the attach tag when the manager uses it.
        PositionStaffSearchModule staffSearchModule =
                new PositionStaffSearchModule(context, searchStaffInfo.getPosition());
        staffSearchModule.setOnSearchResultItemClickListener(getOnSearchResultItemClickListener());
        staffSearchModule.onInit(this.searchManager, context);
        this.searchManager.startSubSearch(
                PositionSearchModule.this, staffSearchModule, searchStaffInfo.getName());
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_category_position);
    }

    @Override
    public int getPriority() {
        // Fixed at 900, above every value in SearchModuleConfig.Priority, whose highest is 100.
        return 900;
    }

    protected class PositionItemViewHolder extends BaseResultItemViewHolder<SearchStaffInfo> {
        public PositionItemViewHolder(View itemView, boolean largerLeftAvatar) {
            // The largerLeftAvatar argument is ignored and true is always used.
            super(itemView, true);
        }

        @Override
        public void update(SearchStaffInfo searchStaffInfo) {
            super.update(searchStaffInfo);
            title.setTextAndStyle(
                    searchStaffInfo.getName(),
                    searchStaffInfo.getNameMatchStart(),
                    searchStaffInfo.getNameMatchEnd());
            title.append(
                    String.format(
                            itemView.getContext()
                                    .getResources()
                                    .getString(R.string.rce_search_result_item),
                            searchStaffInfo.getCount()));
            // Every position row uses the same bundled icon; no image is loaded from a URL.
            portrait.setImageResource(R.drawable.rce_search_category_position);
            List<OrganizationPathInfo> organizationPathInfoList =
                    searchStaffInfo.getOrganizationPathInfoList();
            String path = "";
            // A null or empty path list leaves path as "", which hides the detail line below.
            if (organizationPathInfoList != null && !organizationPathInfoList.isEmpty()) {
                path =
                        OrganizationHelper.getOrganizationPathString(
                                organizationPathInfoList
                        );
            }
            if (TextUtils.isEmpty(path)) {
                detail.setVisibility(View.GONE);
            } else {
                detail.setText(path);
                // Set visible explicitly, because a recycled holder may have been hidden by an
                // earlier row without a path.
                detail.setVisibility(View.VISIBLE);
            }
        }
    }
}
