/*
 * Supplies the main search screen with fresh instances of nine modules: staff, conversations,
 * groups, apps, app articles, workspace apps, cloud docs, weekly and deleted staff, in that order.
 */
package cn.rongcloud.searchx;

import cn.rongcloud.searchx.modules.AppArticleSearchModule;
import cn.rongcloud.searchx.modules.AppSearchModule;
import cn.rongcloud.searchx.modules.CloudDocSearchModule;
import cn.rongcloud.searchx.modules.ConversationSearchModule;
import cn.rongcloud.searchx.modules.DeleteStaffSearchModule;
import cn.rongcloud.searchx.modules.GroupSearchModule;
import cn.rongcloud.searchx.modules.StaffSearchModule;
import cn.rongcloud.searchx.modules.WeeklySearchModule;
import cn.rongcloud.searchx.modules.WorkspaceAppSearchModule;

import java.util.ArrayList;
import java.util.List;

public class SearchCenterFragment extends BaseSearchCenterFragment {
    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        // A new list and new modules are built on each call, so no module state carries over
        // between calls.
        List<SearchableModule> list = new ArrayList<>();
        list.add(new StaffSearchModule());
        list.add(new ConversationSearchModule());
        list.add(new GroupSearchModule());
        list.add(new AppSearchModule());
        list.add(new AppArticleSearchModule());
        list.add(new WorkspaceAppSearchModule());
        list.add(new CloudDocSearchModule());
        list.add(new WeeklySearchModule());
        list.add(new DeleteStaffSearchModule());
        return list;
    }
}
