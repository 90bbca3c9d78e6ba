/*
 * Searches staff records that the server marks as deleted, by name, and shows them as a paged
 * section of the shared search screen. search records an analytics event and hands the keyword to
 * doSearch. doSearch asks the server only when the device is online, and it reports every outcome,
 * including failure and being offline, back to searchManager through onModuleSearchComplete. Rows
 * are built by StaffViewHolder, and position 1 is a footer that shows whether more results exist.
 * Paging state lives in pageOffset, which changeOffset advances by pageSize and resetOffset
 * clears. Tapping a row goes to a registered result listener or else opens a private conversation
 * with that user.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.util.Utils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteStaffSearchModule extends SimpleSearchModule<SearchStaffInfo> {
    private final static String TAG = "DeleteStaffSearchModule";
    /**
     * Holds the row most recently bound by StaffViewHolder.update, not the row that was clicked;
     * getSearchStaffInfo returns it, and it stays null until a row is bound.
     */
    protected SearchStaffInfo searchStaffInfo;
    /**
     * User ids passed to the server search so those users are left out of the results; it is empty
     * unless the array constructor is used, where Arrays.asList gives a fixed-size list backed by
     * the given array.
     */
    private List<String> exceptRobotIdList = new ArrayList<>();


    private Context mContext;

    public DeleteStaffSearchModule() {
    }

    public DeleteStaffSearchModule(String[] exceptArray) {
        this.exceptRobotIdList = Arrays.asList(exceptArray);
    }

    @Override
    public void search(String keyword) {
        searchKeyWord = keyword;
        // The analytics endpoint label is the cached gateway domain account and account name
        // joined by an underscore, e.g. "a" and "b" give "a_b".
        final String endpoint =
                CacheManager.getInstance().getCacheGetWayDomainAccount()
                        + "_"
                        + CacheManager.getInstance().getCacheGetWayAccountName();
        RadarUtils.getInstance()
                .onEventVersion2(
                        "click_search_result",
                        endpoint,
                        "delete_staff");
        // Starts from the current pageOffset, so a call made after changeOffset fetches the next
        // page rather than the first.
        doSearch(keyword, pageSize, pageOffset, new ArrayList<>());
    }

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        // Kept for the network check in doSearch, which runs before any server call.
        mContext = context;
    }

    private void doSearch(
            final String keyword, int count, int offset, final List<SearchStaffInfo> allResultList) {
        searchKeyWord = keyword;
        // When offline no request is made and an empty result is reported at once, so the search
        // screen still gets a completion for this module.
        if (Utils.isNetworkConnected(mContext)) {
            UserTask.getInstance()
                    .searchDeleteStaffFromServerByName(
                            keyword,
                            count,
                            offset,
                            exceptRobotIdList,
                            new SimpleResultCallback<List<SearchStaffInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfoList) {
                                    // Both branches store the size of this page, so
                                    // totalSearchResultCount reflects only the last fetched page,
                                    // e.g. 20 returned items give 20, not a running total.
                                    if (searchStaffInfoList.isEmpty()) {
                                        totalSearchResultCount = 0;
                                    } else {
                                        totalSearchResultCount = searchStaffInfoList.size();
                                    }
                                    searchManager.onModuleSearchComplete(
                                            DeleteStaffSearchModule.this, keyword, searchStaffInfoList);
                                }

                                @Override
                                public void onFailOnUiThread(RceErrorCode e) {
                                    // A failure is reported as an empty list so the search screen
                                    // is not left waiting on this module.
                                    super.onFailOnUiThread(e);
                                    searchManager.onModuleSearchComplete(
                                            DeleteStaffSearchModule.this, keyword, new ArrayList<>());
                                }
                            });
        } else {
            searchManager.onModuleSearchComplete(DeleteStaffSearchModule.this, keyword, new ArrayList<>());
        }
    }


    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.DELETE_STAFF.value;
    }

    @Override
    public int getItemViewType(SearchStaffInfo data, int position) {
        // Only position 1 yields the footer layout; position 0 and every later position fall
        // through to the result item layout.
        int type = R.layout.rce_searchx_fragment_delete_staff_result_item;
        if (position == 0) {
            type = R.layout.rce_searchx_fragment_delete_staff_result_item;
        } else if (position == 1) {
            type = R.layout.rce_searchx_item_footview;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            View view, int viewType, List itemList) {
        // The layout id from getItemViewType doubles as the view type; any other id gets null.
        if (viewType == R.layout.rce_searchx_fragment_delete_staff_result_item) {
            return new StaffViewHolder(view);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(view, itemList);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder, SearchStaffInfo staffInfo, boolean hasMore) {
        // The footer needs only hasMore; every other holder is treated as a result row and given
        // the staff record.
        if (holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            footViewHolder.update(hasMore);
        } else {
            BaseResultItemViewHolder viewHolder = (BaseResultItemViewHolder) holder;
            viewHolder.update(staffInfo);
        }
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_delete_staff_category);
    }

    @Override
    public String getHint(Context context) {
        return context.getResources().getString(R.string.rce_search_category_delete_contact_name);
    }

    @Override
    public void onItemClick(
            Context context, BackStackManager backStackManager, SearchStaffInfo staffInfo) {
        // Taps repeated in quick succession are dropped before any reporting or navigation.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        // A registered listener takes over the click entirely, so no report is sent and no
        // conversation is opened.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(staffInfo);
            return;
        }

        String userId = staffInfo.getId();
        Bundle bundle = new Bundle();
        // The user-state flag travels in the bundle to the conversation screen, and the hit is
        // reported with the current keyword before navigating.
        bundle.putInt(CommonConstant.ConversationConst.USER_STATE, 2);
        EsReportUtils.getInstance().reportSearchResultClick("delete_contacts", userId, searchKeyWord);
        RouteUtils.routeToConversationActivity(
                context, Conversation.ConversationType.PRIVATE, userId, bundle);
    }

    @Override
    public int getTotalSearchResultCount(List itemList) {
        // Ignores itemList and returns the size stored by the last successful doSearch; a failed
        // or offline search leaves the earlier value in place.
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List itemList) {
        if (itemList == null) {
            return 0;
        }
        return itemList.size();
    }

    @Override
    public void changeOffset() {
        // Moves to the next page, e.g. with pageSize 20 pageOffset goes from 0 to 20, then to 40.
        pageOffset = pageOffset + pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    public SearchStaffInfo getSearchStaffInfo() {
        return searchStaffInfo;
    }

    /**
     * Whether result items are shown dimmed and not clickable.
     *
     * @return true to dim and disable the items, false otherwise
     */
    protected boolean isHalfGrey() {
        return false;
    }

    private class StaffViewHolder extends BaseResultItemViewHolder<SearchStaffInfo>
            implements View.OnClickListener {
        private String id;
        private Context context;


        public StaffViewHolder(View itemView) {
            // Registers this holder as the row's click listener; onClick later reads the record
            // that update stores in the view tag.
            super(itemView, false);
            context = itemView.getContext();
            itemView.setOnClickListener(this);
        }

        @Override
        public void update(SearchStaffInfo searchStaffInfo) {
            super.update(searchStaffInfo);
            if (searchStaffInfo == null) {
                return;
            }
            // Every bind overwrites the module-level record, so after scrolling it points at the
            // last row drawn.
            DeleteStaffSearchModule.this.searchStaffInfo = searchStaffInfo;

            id = searchStaffInfo.getId();
            // onClick reads this tag; a bind with a null record returns before this line and
            // leaves the previous tag in place.
            itemView.setTag(searchStaffInfo);

            // Fall back to a generated avatar when no portrait is set
            String portraitUrl = searchStaffInfo.getPortraitUrl();
            if (TextUtils.isEmpty(portraitUrl)) {
                portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(searchStaffInfo);
            }
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portrait.getContext(), portraitUrl, portrait);

            String name = searchStaffInfo.getName();
            int nameBeginPosition = searchStaffInfo.getNameMatchStart();
            int nameEndPosition = searchStaffInfo.getNameMatchEnd();
            // The matched range is highlighted when start does not exceed end, e.g. 0 and 2; if
            // start is greater, as with 3 and 2, the name is shown unstyled.
            if (nameBeginPosition <= nameEndPosition) {
                title.setTextAndStyle(name, nameBeginPosition, nameEndPosition);
            } else {
                title.setText(name);
            }

            // Both branches set all four properties because views are recycled; without the reset,
            // a row reused after a dimmed one would stay faded and disabled.
            if (isHalfGrey()) {
                // Half transparent and not clickable
                portrait.setImageAlpha(128);
                title.setAlpha(0.5f);
                itemView.setClickable(false);
                itemView.setEnabled(false);
            } else {
                portrait.setImageAlpha(255);
                title.setAlpha(1f);
                itemView.setClickable(true);
                itemView.setEnabled(true);
            }
        }

        @Override
        public void onClick(View v) {
            // A null tag means update never bound a record to this view, so the click is ignored.
            SearchStaffInfo obj = (SearchStaffInfo) v.getTag();
            if (obj != null) {
                if (onSearchResultItemClickListener != null) {
                    onSearchResultItemClickListener.onResultItemClick(obj);
                    return;
                }

                String name = obj.getName();
                String userId = obj.getId();
                // No conversation with oneself
                if (TextUtils.equals(userId, RongIM.getInstance().getCurrentUserId())) {
                    return;
                }
                // Opens a private conversation titled with the staff name; this path differs from
                // onItemClick, which passes a user-state bundle and reports the click.
                IMTask.IMKitApi.startConversation(
                        context, Conversation.ConversationType.PRIVATE, userId, name);
            }
        }
    }
}
