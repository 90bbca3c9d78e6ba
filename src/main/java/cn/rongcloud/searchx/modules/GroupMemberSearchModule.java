/*
 * Searches the members of one group by keyword and lists them, marking the group admin and showing
 * job tags on each row. setGroupId must be called before search, since the group id goes straight
 * into the member query. setGroupAdminId decides which row gets the admin tag. Results arrive on
 * the UI thread, the current user is dropped, and the rest go to searchManager. Every result uses
 * one row layout, and tapping a row opens the member's detail page unless a result listener is
 * registered.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.feature.jobtag.widget.JobTagViewOther;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupMemberSearchModule extends SimpleSearchModule<SearchStaffInfo> {
    /**
     * The group whose members are searched; it is null until setGroupId is called.
     */
    private String groupId;
    /**
     * Compared with each row's id to show the admin tag; when it is empty or unset, no row gets
     * the tag.
     */
    private String groupAdminId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupAdminId(String groupAdminId) {
        this.groupAdminId = groupAdminId;
    }


    @Override
    public void search(String keyword) {
        searchKeyWord = keyword;
        UserTask.getInstance().searchStaffFromGroup(keyword, groupId, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfoList) {
                // Exclude the current user from the results
                Iterator<SearchStaffInfo> iterator = searchStaffInfoList.iterator();
                while (iterator.hasNext()) {
                    SearchStaffInfo staffInfo = iterator.next();
                    // Each result id is compared with the cached current-user id, and matches are
                    // removed through the iterator, which edits the returned list in place;
                    // calling list.remove inside this loop can throw
                    // ConcurrentModificationException.
                    if (staffInfo.getId().equals(CacheTask.getInstance().getMyStaffInfo().getUserId())) {
                        iterator.remove();
                    }
                }
                searchManager.onModuleSearchComplete(GroupMemberSearchModule.this, keyword, searchStaffInfoList);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                super.onFailOnUiThread(e);
                // A failure is reported as an empty list so the search screen still gets a
                // completion from this module.
                searchManager.onModuleSearchComplete(GroupMemberSearchModule.this, keyword, new ArrayList<>());
            }
        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_group_member_category);
    }

    @Override
    public int getItemViewType(SearchStaffInfo data, int position) {
        // One layout serves every row, so there is no footer row here.
        return R.layout.rce_searchx_fragment_group_member_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List itemList) {
            // Ignores viewType because getItemViewType returns only one layout; false is passed as
            // isRemote.
            return new GroupMemberSearchItemViewHolder(view,false);
    }

    @Override
    public int getTotalSearchResultCount(List itemList) {
        // Counts what is in itemList, i.e. the results left after the current user was removed.
        return itemList.size();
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
    public void resetOffset() {
        pageOffset = 0;
    }

    /**
     * Paging is not used here, so pageOffset keeps its value until resetOffset sets it to 0.
     */
    @Override
    public void changeOffset() {

    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo staffInfo, boolean hasMore) {
        // The cast holds because onCreateViewHolder builds only this holder type.
        GroupMemberSearchItemViewHolder viewHolder = (GroupMemberSearchItemViewHolder) holder;
        viewHolder.update(staffInfo);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo staffInfo) {
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        // A registered listener handles the click alone, and the detail page is not opened.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(staffInfo);
            return;
        }

        // Open the member's detail page
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.putExtra(CommonConstant.ContactConst.USER_ID, staffInfo.getId());
        context.startActivity(intent);
    }

    private class GroupMemberSearchItemViewHolder extends BaseResultItemViewHolder<SearchStaffInfo> {
        private TextView groupAdminTextView;
        private JobTagViewOther jobTagViewOther;
        public GroupMemberSearchItemViewHolder(View itemView ,boolean isRemote) {
            super(itemView,isRemote);
             groupAdminTextView = itemView.findViewById(R.id.rce_group_search_admin_tag);
             jobTagViewOther = itemView.findViewById(R.id.job_tab_view_other);

        }

        @Override
        public void update(SearchStaffInfo searchStaffInfo) {
            super.update(searchStaffInfo);
            // Visibility is set in both branches so that a recycled row that showed the tag hides
            // it for a member who is not the admin.
            if (!TextUtils.isEmpty(groupAdminId) && groupAdminId.equals(searchStaffInfo.getId())) {
                groupAdminTextView.setVisibility(View.VISIBLE);
            } else {
                groupAdminTextView.setVisibility(View.GONE);
            }

            // Portrait, name and job tags come from the cached staff info when available
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(searchStaffInfo.getId());
            // For a cached member the portrait is loaded from the cache, and the cached name is
            // written back into the search record, so the title below and any later reader see the
            // cached name.
            if (staffInfo != null){
                String portraitUrl = staffInfo.getPortraitUrl();
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portrait.getContext(), portraitUrl, portrait);
                searchStaffInfo.setName(staffInfo.getName());
                List<String> jobTags = staffInfo.getJob_tags();
                jobTagViewOther.refreshList(searchStaffInfo.getId(),jobTags);
            } else {
                // An uncached member gets an empty tag list, which clears tags a recycled row may
                // still show.
                jobTagViewOther.refreshList(searchStaffInfo.getId(), new ArrayList<>());
            }

            String name = searchStaffInfo.getName();
            int nameBeginPosition = searchStaffInfo.getNameMatchStart();
            int nameEndPosition = searchStaffInfo.getNameMatchEnd();
            // The matched range is highlighted when start does not exceed end, e.g. 1 and 3;
            // otherwise, as with 4 and 2, the plain name is shown.
            if (nameBeginPosition <= nameEndPosition) {
                title.setTextAndStyle(name, nameBeginPosition, nameEndPosition);
            } else {
                title.setText(name);
            }
        }
    }
}
