/*
 * Sub-search of staff under one position, opened from the position search. It reuses the checkable
 * staff rows and pick behaviour of CheckableStaffSearchModule and replaces only the server query,
 * the title and the result count.
 */
package cn.rongcloud.picker.search;

import cn.rongcloud.searchx.SubSearchableModule;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 职务下属员工的搜索组件。
 */
public class CheckablePositionStaffSearchModule extends CheckableStaffSearchModule implements SubSearchableModule<SearchStaffInfo> {
    private String position;

    public CheckablePositionStaffSearchModule(String position) {
        // An empty exception list, so no row is forced to UN_CHECKABLE by its id.
        super(new String[0]);
        this.position=position;
    }

    @Override
    public void search(String keyword) {
        //执行网络查询
        UserTask.getInstance().searchStaffByPositionFromServer(keyword, new SimpleResultCallback<List<SearchStaffInfo>>(){
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> searchStaffInfoList) {
                searchManager.onModuleSearchComplete(CheckablePositionStaffSearchModule.this,keyword,searchStaffInfoList);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                super.onFailOnUiThread(rceErrorCode);
                searchManager.onModuleSearchComplete(CheckablePositionStaffSearchModule.this, keyword,new ArrayList<>());
            }
        });
    }

    @Override
    public String getTitle() {
        // The position given at construction serves as the sub-search title.
        return position;
    }

    @Override
    public int getTotalSearchResultCount(List resultList) {
        // Counts the list it is given, so the empty list sent after a failure gives 0.
        return resultList.size();
    }
}
