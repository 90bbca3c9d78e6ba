/*
 * A sub-search module created by PositionSearchModule for one position. search sends only the
 * keyword to UserTask's staff-by-position server search and reports the list, or an empty list on
 * failure, to the SearchManager. The stored position string is used only as the sub-search title.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;

import cn.rongcloud.searchx.SubSearchableModule;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;

public class PositionStaffSearchModule extends StaffSearchModule implements SubSearchableModule<SearchStaffInfo> {

    private String position;


    public PositionStaffSearchModule(Context context, String position) {
        this.position = position;
    }

    @Override
    public void search(String keyword) {
        // No page size or offset goes with this request, only the keyword.
        UserTask.getInstance()
                .searchStaffByPositionFromServer(
                        keyword,
                        new SimpleResultCallback<List<SearchStaffInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<SearchStaffInfo> friendInfoList) {
                                searchManager.onModuleSearchComplete(
                                        PositionStaffSearchModule.this, keyword, friendInfoList);
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode p) {
                                super.onFailOnUiThread(p);
                                // A failure completes the sub-search with no results rather than
                                // leaving it pending.
                                searchManager.onModuleSearchComplete(
                                        PositionStaffSearchModule.this, keyword, new ArrayList<>());
                            }
                        });
    }

    @Override
    public String getTitle() {
        return position;
    }

    @Override
    public int getTotalSearchResultCount(List list) {
        // The count is the size of the list passed in, so a null list would throw here.
        return list.size();
    }
}
