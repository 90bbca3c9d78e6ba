/*
 * Search screen for picking a single staff member. Its one staff module is the default and has
 * this fragment registered as its result-click listener when modules are resolved. A clicked
 * SearchStaffInfo is forwarded as ID and name to the listener set by setOnStaffItemClickListener,
 * which must be set before any result is clicked.
 */
package cn.rongcloud.picker;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.modules.StaffSearchModule;

import io.rong.imkit.model.SearchStaffInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SearchAndSinglePickFragment extends BaseSearchCenterFragment
        implements OnSearchResultItemClickListener {

    private OnStaffItemClickListener onStaffItemClickListener;
    private StaffSearchModule staffSearchModule;

    public SearchAndSinglePickFragment() {
        super();
        staffSearchModule = new StaffSearchModule();
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> modules = new ArrayList<>();
        modules.add(staffSearchModule);
        // Registered here, so clicks only arrive after the base class has resolved the modules.
        staffSearchModule.setOnSearchResultItemClickListener(this);
        return modules;
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        return staffSearchModule;
    }

    @Override
    public String searchHint() {
        return getString(R.string.rce_please_enter_keyword);
    }

    @Override
    public void onResultItemClick(Object resultItem) {
        // Other result types are ignored.
        if (resultItem instanceof SearchStaffInfo) {
            SearchStaffInfo info = (SearchStaffInfo) resultItem;
            if (info != null) {
                onStaffItemClickListener.onStaffItemClick(info.getId(), info.getName());
            }
        }
    }

    /**
     * Must be called before results are clicked; onResultItemClick calls this listener without a
     * null check.
     */
    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        return false;
    }

}
