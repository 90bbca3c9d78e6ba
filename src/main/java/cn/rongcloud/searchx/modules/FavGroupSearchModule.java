/*
 * Searches groups in the local database by keyword and reports the matches to searchManager,
 * taking everything else, such as rows and clicks, from GroupSearchModule.
 */
package cn.rongcloud.searchx.modules;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;

public class FavGroupSearchModule extends GroupSearchModule {

    @Override
    public void search(String keyword) {
        GroupTask.getInstance().searchGroupFromDb(keyword,true, new SimpleResultCallback<List<SearchGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchGroupInfo> searchGroupInfoList) {
                searchManager.onModuleSearchComplete(FavGroupSearchModule.this, keyword, searchGroupInfoList);

            }
            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                super.onFailOnUiThread(e);
                // On failure an empty list is still reported, so the search screen gets a result
                // from this module either way.
                searchManager.onModuleSearchComplete(FavGroupSearchModule.this, keyword,new ArrayList<SearchGroupInfo>());
            }
        });
    }
}
