/*
 * Searches only among the staff already picked in PickManager, and lets the user remove a picked
 * person straight from the result list. search copies the current checked ids and asks UserTask to
 * match the keyword within them. It hands the matches to searchManager, or an empty list on
 * failure, and keeps them in results. Each row is bound by turning a SearchStaffInfo into a
 * StaffInfo for PickedStaffItemViewHolder. That holder calls back onRemoveStaffButtonClick, which
 * unchecks the id in PickManager and tells searchManager which result item to drop.
 */
package cn.rongcloud.picker.search;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.PickedStaffListAdapter;
import cn.rongcloud.picker.viewHolder.PickedStaffItemViewHolder;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.modules.SimpleSearchModule;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 在已经选择的人列表搜索
 */
public class PickedRemoveStaffSearchModule extends SimpleSearchModule<SearchStaffInfo> implements PickedStaffListAdapter.OnRemoveStaffButtonClickListener {

    /**
     * Last successful result list. It is replaced on each success, left unchanged on failure, and
     * read when a remove button is tapped.
     */
    private List<SearchStaffInfo> results;

    @Override
    public void search(final String keyword) {
        searchKeyWord =keyword;
        // 这个是要在已经选中的人里面搜索，所以先把已经选中的人取出来
        Set<String> checked = PickManager.getInstance().getCheckedStaffIds();
        // The set is copied into a list because the search call takes a List. The copy is a
        // snapshot, so picks made while the search runs are not included.
        List<String> checkedIds = new ArrayList(checked);
        UserTask.getInstance().searchStaffInList(keyword,checkedIds, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> result) {
                // Stored before notifying searchManager, so a remove tap on any shown row can find
                // its item here.
                results = result;
                // 搜索成功
                searchManager.onModuleSearchComplete(PickedRemoveStaffSearchModule.this, keyword, result);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                // A failure reports an empty list, so the previous results are not left on screen.
                super.onFailOnUiThread(code);
                // 搜索失败
                searchManager.onModuleSearchComplete(PickedRemoveStaffSearchModule.this, keyword, new ArrayList<SearchStaffInfo>());
            }
        });
    }


    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo item) {
        // 不处理
    }

    @Override
    public int getItemViewType(SearchStaffInfo item, int position) {
        // Every item uses the same layout, so the layout id also serves as the only view type.
        return R.layout.rce_contactx_check_list_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<SearchStaffInfo> datas) {
        return new PickedStaffItemViewHolder(view,this);
    }

    @Override
    public int getTotalSearchResultCount(List<SearchStaffInfo> datas) {
        // datas must be non-null here; only getItemCount treats null as zero.
        return datas.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List<SearchStaffInfo> datas) {
        if (datas == null) return 0;
        return datas.size();
    }

    @Override
    public void resetOffset() {
        // pageOffset is reset but never advanced, because changeOffset does nothing. The whole
        // filtered list arrives from one search call.
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void changeOffset() {
        //do nothing
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo model, boolean isForGlobal) {
        PickedStaffItemViewHolder pickedStaffItemViewHolder = ((PickedStaffItemViewHolder)holder);
        // Only name, id, portrait URL and department name are copied; alias and department path
        // are not.
        StaffInfo staffInfo = new StaffInfo();
        staffInfo.setName(model.getName());
        staffInfo.setId(model.getId());
        staffInfo.setPortraitUrl(model.getPortraitUrl());
        staffInfo.setDepartmentName(model.getDepartName());
        // PickedStaffItemViewHolder ignores the key, so an empty one is passed.
        pickedStaffItemViewHolder.update(staffInfo, "");
    }

    @Override
    public String getCategoryName(Context context) {
        return null;
    }


    @Override
    public void onRemoveStaffButtonClick(String staffId) {
        // 点击删除某个人
        PickManager.getInstance().checkStaff(staffId, false);
        for (SearchStaffInfo item: results){
            if(item.getId().equals(staffId)){
                searchManager.onSearchResultItemRemoved(PickedRemoveStaffSearchModule.this, item);
                break;
            }
        }
    }
}
