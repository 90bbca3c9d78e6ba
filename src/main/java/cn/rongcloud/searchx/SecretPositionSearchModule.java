/*
 * Handles a tap on a position result by opening a nested search of that position's staff, using
 * the variant that greys out restricted staff and the current user.
 */
package cn.rongcloud.searchx;

import android.content.Context;

import cn.rongcloud.searchx.modules.PositionSearchModule;
import cn.rongcloud.searchx.modules.PositionStaffSearchModule;

import io.rong.imkit.model.SearchStaffInfo;

/**
 * 密境—部门搜索模块
 */
public class SecretPositionSearchModule extends PositionSearchModule {
    @Override
    public void onItemClick(Context context, BackStackManager stackManager, SearchStaffInfo item) {
        // The listener and manager are set on the sub-module before startSubSearch, so the nested
        // list shares this module's click listener and search manager.
        PositionStaffSearchModule staffSearchModule = new SecretPositionStaffSearchModule(context, item.getPosition());
        staffSearchModule.setOnSearchResultItemClickListener(getOnSearchResultItemClickListener());
        staffSearchModule.onInit(searchManager, context);
        searchManager.startSubSearch(this, staffSearchModule, item.getPosition());
    }
}
