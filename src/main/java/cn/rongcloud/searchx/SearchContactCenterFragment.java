/*
 * Limits the base search screen to a single StaffSearchModule, so only staff are searched.
 */
package cn.rongcloud.searchx;

import cn.rongcloud.searchx.modules.StaffSearchModule;

import java.util.ArrayList;
import java.util.List;

public class SearchContactCenterFragment extends BaseSearchCenterFragment {
    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> list = new ArrayList<>();
        list.add(new StaffSearchModule());
        return list;
    }
}
