/*
 * Search screen with one checkable staff module. The module is built once in the constructor,
 * supplies the search hint and is the only module resolved. No default module is set and the
 * portal view is hidden.
 */
package cn.rongcloud.picker;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.picker.search.CheckableStaffSearchModule;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.SearchableModule;

import java.util.ArrayList;
import java.util.List;

public class SearchAndMultiPickContactFragment extends BaseSearchCenterFragment {

    private String[] exceptFilterRobotIds;
    private CheckableStaffSearchModule checkableStaffSearchModule;

    public SearchAndMultiPickContactFragment() {
        super();
        // Empty array, so the staff module receives no IDs to exclude.
        exceptFilterRobotIds = new String[] {};
        checkableStaffSearchModule = new CheckableStaffSearchModule(exceptFilterRobotIds);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> modules = new ArrayList<>();
        modules.add(checkableStaffSearchModule);
        return modules;
    }

    @Override
    public String searchHint() {
        // Uses the application context, so the hint is available even before the fragment is
        // attached.
        return checkableStaffSearchModule.getHint(BaseApplication.getContext());
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        return false;
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        return null;
    }
}
