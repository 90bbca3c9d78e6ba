/*
 * Searches one group's members and returns the tapped member to the caller. groupId and
 * groupAdminId come from the launching intent and are stored before super.createApp, so they are
 * already set if the base class resolves the module during that call. The module receives both ids
 * and reports clicks back to this activity.
 */
package cn.rongcloud.search.newSearch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.searchx.BaseSearchActivity;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.modules.GroupMemberSearchModule;

import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imlib.model.UserInfo;

public class GroupMemberSearchActivity extends BaseSearchActivity implements OnSearchResultItemClickListener {
    private String groupId;
    private String groupAdminId;
    @Override
    protected void createApp(Bundle savedInstanceState) {
        groupId = getIntent().getStringExtra("groupId");
        groupAdminId = getIntent().getStringExtra("groupAdminId");
        super.createApp(savedInstanceState);
    }

    @Override
    public SearchableModule onResolveSearchableModule() {
        GroupMemberSearchModule module = new GroupMemberSearchModule();
        module.setGroupId(groupId);
        module.setGroupAdminId(groupAdminId);
        module.setOnSearchResultItemClickListener(this);
        return module;
    }

    @Override
    public void onResultItemClick(Object data) {
        Intent intent = new Intent();
        SearchStaffInfo staffInfo = (SearchStaffInfo) data;
        UserInfo userInfo = new UserInfo(staffInfo.getId(), staffInfo.getName(), Uri.parse(staffInfo.getPortraitUrl()));
        intent.putExtra(CommonConstant.ContactConst.USER_INFO, userInfo);
        setResult(RESULT_OK, intent);
        finish();
    }
}
