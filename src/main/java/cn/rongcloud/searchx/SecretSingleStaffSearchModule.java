/*
 * Single-pick staff search that greys out rows the user may not access and the user's own row.
 * Each keyword runs two requests: one for the total hit count, kept in totalSearchResultCount, and
 * one for the current page, reported to the search manager.
 */
package cn.rongcloud.searchx;

import cn.rongcloud.searchx.modules.SinglePickStaffSearchModule;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.IAM;

import java.util.ArrayList;
import java.util.List;

/**
 * 密境—搜索单选成员模块 <br>
 * 无权限的人员及自己置灰
 */
public class SecretSingleStaffSearchModule extends SinglePickStaffSearchModule {
    @Override
    protected boolean isHalfGrey() {
        // A missing row counts as grey here.
        if (searchStaffInfo == null) {
            return true;
        }

        String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        // Grey when IAM denies the id (the executive flag is passed along) or the id equals the
        // logged-in staff member's user id.
        return !IAM.granted(searchStaffInfo.getId(), searchStaffInfo.isExecutive()) || userId.equals(searchStaffInfo.getId());
    }


    @Override
    public void search(final String keyword) {
        // The total count and the result page come from two separate requests that may finish in
        // either order. A failed count request clears the earlier total.
        UserTask.getInstance().searchALLStaff(keyword, new Callback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // 使用新的 Integer 实例赋值
                totalSearchResultCount = new Integer(integer);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                totalSearchResultCount = 0;
            }
        });
        // The page request uses the inherited pageSize and pageOffset, and results are handed to
        // the search manager on the UI thread.
        UserTask.getInstance().searchStaff(keyword, pageSize, pageOffset, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> objs) {
                searchManager.onModuleSearchComplete(SecretSingleStaffSearchModule.this, keyword, objs);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // On failure the manager still gets a completion with an empty list, so this
                // module's search is reported as finished either way.
                searchManager.onModuleSearchComplete(SecretSingleStaffSearchModule.this, keyword, new ArrayList<SearchStaffInfo>());
            }
        });
    }
}
