/*
 * Builds the search modules for a single-pick search screen and turns a tapped staff result into a
 * callback carrying its id and name. A staff module is always offered. A position module and a
 * single-pick organization module are added only when the signed-in user's type is not VISITOR.
 * Staff and position results come back through onResultItemClick, while the organization module
 * reports picks straight to the stored listener.
 */
package cn.rongcloud.picker;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.picker.search.CheckableSinglePickOrganizationSearchModule;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.SecretPositionSearchModule;
import cn.rongcloud.searchx.SecretSingleStaffSearchModule;

import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.CacheTask;

import java.util.ArrayList;
import java.util.List;

public class SecretSearchAndSinglePickFragment extends SearchAndSinglePickFragment {
    /**
     * One staff module instance serves the fragment's whole life, and each call to
     * onResolveSearchableModules adds this same instance again.
     */
    private SecretSingleStaffSearchModule staffSearchModule = new SecretSingleStaffSearchModule();
    private OnStaffItemClickListener onStaffItemClickListener;

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        staffSearchModule.setOnSearchResultItemClickListener(this);
        SecretPositionSearchModule secretPositionSearchModule = new SecretPositionSearchModule();
        CheckableSinglePickOrganizationSearchModule checkableSinglePickOrganizationSearchModule = new CheckableSinglePickOrganizationSearchModule();
        secretPositionSearchModule.setOnSearchResultItemClickListener(this);
        // The listener value is read at this moment, so setOnStaffItemClickListener has to run
        // before the modules are resolved if the organization module is to report picks.
        checkableSinglePickOrganizationSearchModule.setOnStaffItemClickListener(onStaffItemClickListener);
        List<SearchableModule> modules = new ArrayList<>();
        modules.add(staffSearchModule);
        if (CacheTask.getInstance().getMyStaffInfo().getUserType() != UserType.VISITOR) {
            modules.add(secretPositionSearchModule);
            modules.add(checkableSinglePickOrganizationSearchModule);
        }
        return modules;
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        return null;
    }

    @Override
    public String searchHint() {
        return getString(R.string.search_menu_title);
    }

    @Override
    public void onResultItemClick(Object resultItemData) {
        // Results of any other type are ignored.
        if (resultItemData instanceof SearchStaffInfo){
            SearchStaffInfo searchStaffInfo = (SearchStaffInfo)resultItemData;
            if (searchStaffInfo != null){
                onStaffItemClickListener.onStaffItemClick(searchStaffInfo.getId(),searchStaffInfo.getName());
            }
        }
    }

    @Override
    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener){
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
