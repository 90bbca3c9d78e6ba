/*
 * Search screen offering checkable staff and checkable group search together. Both modules are
 * built once in the constructor and the same instances are returned, staff first, each time the
 * base class resolves its modules. The portal view is hidden, and init and onResetSearch only
 * defer to the base class.
 */
package cn.rongcloud.picker;

import cn.rongcloud.picker.search.CheckableGroupSearchModule;
import cn.rongcloud.picker.search.CheckableStaffSearchModule;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.SearchableModule;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SearchAndMultiPickContactAndGroupFragment extends BaseSearchCenterFragment {

    private String[] exceptFilterRobotIds;
    private CheckableStaffSearchModule checkableStaffSearchModule;
    private CheckableGroupSearchModule checkableGroupSearchModule;

    public SearchAndMultiPickContactAndGroupFragment() {
        super();
        // Empty array, so the staff module receives no IDs to exclude.
        exceptFilterRobotIds = new String[] {};
        checkableStaffSearchModule = new CheckableStaffSearchModule(exceptFilterRobotIds);
        checkableGroupSearchModule = new CheckableGroupSearchModule();
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        // List order sets module order: staff, then groups.
        List<SearchableModule> modules = new ArrayList<>();
        modules.add(checkableStaffSearchModule);
        modules.add(checkableGroupSearchModule);
        return modules;
    }

    @Override
    public void onResetSearch() {
        super.onResetSearch();
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        return false;
    }

}
