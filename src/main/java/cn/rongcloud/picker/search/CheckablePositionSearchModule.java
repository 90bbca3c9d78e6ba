/*
 * Runs the position category of a multi-select people search. Each keyword query fetches one page
 * of matching staff from the server, groups them into position entries and hands them to the
 * search manager, which then asks this module for view types, holders and bindings. Paging state
 * is pageOffset: changeOffset moves it forward by pageSize, resetOffset clears it, and search
 * reads it for the next request. onItemClick opens a sub-search of the staff under the tapped
 * position. The row holder's own click listener fetches that position's staff and checks or
 * unchecks all of them in PickManager at once.
 */
package cn.rongcloud.picker.search;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.modules.SimpleSearchModule;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchPositionInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.IAM;

import java.util.ArrayList;
import java.util.List;

public class CheckablePositionSearchModule extends SimpleSearchModule<SearchPositionInfo> {
    private static final String TAG = "CheckablePositionSearchModule";

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType,List list) {
        // Layout ids double as view types, matching what getItemViewType returns; any other type
        // gets no holder and null is returned.
        if (viewType == R.layout.rce_searchx_fragment_position_result_item_checkable){
            return new PositionCheckableItemViewHolder(itemView,false);
        }else if (viewType == R.layout.rce_searchx_item_footview){
            // The footer holder receives the whole result list passed in by the caller.
            return new FootViewHolder(itemView,list);
        }
        return null;
    }

    @Override
    public int getTotalSearchResultCount(List resultList) {
        // Ignores the list argument and reports the size recorded by the last successful search
        // reply; a failed request leaves the previous value in place.
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List resultList) {
        // A null list counts as zero rows.
        if (resultList==null)return 0;
        return resultList.size();
    }

    @Override
    public void changeOffset() {
        // Moves to the next page; with a page size of 20 the offset goes 0, 20, 40 on successive
        // calls, and search sends whatever value is current.
        pageOffset+=pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset=0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void search(String keyword) {
        // Stored before the request so getSearchWord reports the keyword of the query in flight.
        searchKeyWord = keyword;

        //执行网络查询
        UserTask.getInstance().searchPositionFromServer(keyword, pageSize, pageOffset, new SimpleResultCallback<List<SearchStaffInfo>>(){
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfoList) {
                // A null reply ends here without notifying the search manager, so neither results
                // nor an empty list are delivered for this keyword.
                if (searchStaffInfoList==null)return;

                // Groups the returned staff into position entries for this keyword; the manager
                // receives these entries, not the raw staff list.
                List<SearchPositionInfo> searchPositionInfoList = UserTask.getInstance().convertSearchPositionInfoByStaffInfoList(keyword,searchStaffInfoList);

                //搜索结束之后的回调。
                searchManager.onModuleSearchComplete(CheckablePositionSearchModule.this, keyword,searchPositionInfoList);
                // Counts position entries on this page, not staff, and is set only after the
                // manager has been called.
                totalSearchResultCount = searchPositionInfoList.size();
                SLog.i("Teams-Log",TAG,"totalSearchResultCount = " + totalSearchResultCount);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                super.onFailOnUiThread(rceErrorCode);
                // A failed request still completes the module, with an empty list, so the manager
                // gets a result for this keyword.
                searchManager.onModuleSearchComplete(CheckablePositionSearchModule.this, keyword,new ArrayList<>());
            }
        });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getResources().getString(R.string.rce_search_position_category);
    }

    @Override
    public int getItemViewType(SearchPositionInfo itemData, int position) {
        // Position 1 maps to the footer layout; every other position, including 0, maps to the
        // checkable position row.
        int itemRes = R.layout.rce_searchx_fragment_position_result_item_checkable;
        if (position == 0){
            itemRes = R.layout.rce_searchx_fragment_position_result_item_checkable;
        }else if (position == 1){
            itemRes = R.layout.rce_searchx_item_footview;
        }
        return itemRes;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchPositionInfo itemData, boolean isSubSearch) {
        // Any holder that is not a footer is cast to the position holder.
        if (holder instanceof FootViewHolder){
            ((FootViewHolder)holder).update(isSubSearch);
        }else {
            PositionCheckableItemViewHolder vh = (PositionCheckableItemViewHolder) holder;
            vh.update(itemData);
        }
    }

    @Override
    public void onItemClick(Context context, BackStackManager fragmentManager, SearchPositionInfo itemData) {
        // The sub-module is bound to the clicked position and is initialised with the same manager
        // and context before startSubSearch hands control to it.
        CheckablePositionStaffSearchModule subModule = new CheckablePositionStaffSearchModule(itemData.getPosition());
        subModule.onInit(searchManager, context);
        searchManager.startSubSearch(this, subModule, itemData.getPosition());
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.rce_search_category_position);
    }

    @Override
    public int getPriority() {
        return 900;
    }


    /**
     * Row showing one position with its staff count and a checkbox; checkStatus holds the box
     * state, which binding resets and a click fills in from the server reply.
     */
    protected class PositionCheckableItemViewHolder extends BaseResultItemViewHolder<SearchPositionInfo>
            implements View.OnClickListener {

        private ImageView checkbox;
        private TextView next;
        private CheckStatus checkStatus;

        public PositionCheckableItemViewHolder(View itemView,boolean isShowFiled) {
            super(itemView,isShowFiled);
            next = itemView.findViewById(R.id.nextLevelTextView);
            checkbox = itemView.findViewById(R.id.check_iv);

            setItemView(next);// 给父类设置下一级的view 在需要隐藏下一级时使用

            itemView.setOnClickListener(this);
        }

        @Override
        public void update(SearchPositionInfo findPositionInfo) {
            super.update(findPositionInfo);
            // The title is the position name followed by the formatted staff count; because the
            // name starts the built string at index 0, the match range from the search result
            // highlights inside the name.
            StringBuilder searchPositionInfoSBuilder = new StringBuilder(findPositionInfo.getPosition())
                    .append(String.format(itemView.getContext().getResources().getString(R.string.rce_search_result_item),findPositionInfo.getStaffCount()));
            title.setTextAndStyle(searchPositionInfoSBuilder.toString(),findPositionInfo.getPositionMatchStart(),findPositionInfo.getPositionMatchEnd());
            portrait.setImageResource(R.drawable.rce_search_category_position);

            // The click listener reads the position entry back from this tag.
            itemView.setTag(findPositionInfo);
            // Clearing the status means the first click on a freshly bound row always requests
            // checking, and the box starts unchecked whatever PickManager currently holds.
            checkStatus = null;
            updateCheckBox(CheckStatus.UN_CHECKED);
        }

        private void updateCheckBox(CheckStatus checkStatus) {
            // Alpha is restored before the switch because a recycled row may still be dimmed from
            // an earlier DISABLED state.
            title.setAlpha(1f);
            detail.setAlpha(1f);
            checkbox.setImageAlpha(255);
            switch (checkStatus) {
                case CHECKED://全选
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_full);
                    break;
                case UN_CHECKED://未选
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
                case PART_CHECKED: //部分选 是否可选
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                    break;
                case PART_UNCHECKABLE: //部分选 是否可选
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                    break;
                case UN_CHECKABLE://不可选
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    break;
                case DISABLED:
                    //不可操作
                    checkbox.setImageAlpha(128);
                    title.setAlpha(0.5f);
                    detail.setAlpha(0.5f);
                    checkbox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
            }

        }
        @Override
        public void onClick(View v) {
            SearchPositionInfo on = (SearchPositionInfo) v.getTag();
            // The entry's own staff list. The ids to check and the staff counted as not granted
            // come from the server reply below.
            ArrayList<SearchStaffInfo> searchStaffInfos = on.getSearchStaffInfos();

                // A one-element array lets the anonymous callback read the flag set here; it is
                // true unless the row currently shows CHECKED, so null, partial and unchecked
                // states all lead to checking.
                final boolean[] tocheck = {false};
                //不是全部选中状态，则要全部选中
                tocheck[0] = (checkStatus != CheckStatus.CHECKED);

                // Fetches the full staff list of this position; the checks and the box update
                // happen only when a successful reply arrives on the UI thread.
                UserTask.getInstance().searchStaffByPositionFromServer(on.getPosition(), new SimpleResultCallback<List<SearchStaffInfo>>(){
                    @Override
                    public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfoList) {
                        ArrayList<String> staffIdList = new ArrayList<>();
                        for (SearchStaffInfo staff : searchStaffInfoList) {
                            staffIdList.add(staff.getId());
                        }
                        // Each returned staff id is checked or unchecked individually in
                        // PickManager, including staff later counted as not granted.
                        for (String staffid : staffIdList) {
                            PickManager.getInstance().checkStaff(staffid, tocheck[0]);
                        }
                        // Counts staff the viewer is not granted, but only when the viewer's
                        // cached staff info exists and is not executive; otherwise count stays 0.
                        int count = 0;
                        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                        if (myStaffInfo != null && !myStaffInfo.isExecutive()) {
                            for (SearchStaffInfo searchStaffInfo : searchStaffInfoList) {
                                boolean granted = IAM.granted(searchStaffInfo.getId(), searchStaffInfo.isExecutive());
                                if (!granted) {
                                    count++;
                                }
                            }
                        }
                        // Example: 3 staff all not granted gives count 3 == size 3, so the box
                        // shows DISABLED; 1 of 3 not granted falls through to PickManager's
                        // combined status for the ids. An empty reply also gives 0 == 0 and
                        // DISABLED.
                        if (count == staffIdList.size()) {
                            checkStatus = CheckStatus.DISABLED;
                        } else {
                            checkStatus = PickManager.getInstance().getTempMemberCheckStatus(staffIdList);
                        }

                        updateCheckBox(checkStatus);
                    }
                });
        }
    }

}
