/*
 * Member search used for group mentions. It has the same intent extras and setup order as the
 * member picker, but builds GroupMentionMemberSearchModule, which sets the result and finishes the
 * activity itself, so no click listener is registered here.
 */
package cn.rongcloud.search.newSearch;

import android.os.Bundle;

import cn.rongcloud.searchx.BaseSearchActivity;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.modules.GroupMemberSearchModule;

public class GroupMentionMemberSearchActivity extends BaseSearchActivity {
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
        GroupMemberSearchModule module = new GroupMentionMemberSearchModule();
        module.setGroupId(groupId);
        module.setGroupAdminId(groupAdminId);
        return module;
    }
}
