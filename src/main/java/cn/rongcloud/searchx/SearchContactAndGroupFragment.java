/*
 * Limits the base search screen to staff and groups, with both modules sharing one result-click
 * listener. The staff module gets the current user id as its parameter and has its call icon
 * hidden, and the search portal is reported as hidden.
 */
package cn.rongcloud.searchx;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.modules.GroupSearchModule;
import cn.rongcloud.searchx.modules.StaffSearchModule;
import cn.rongcloud.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchContactAndGroupFragment extends BaseSearchCenterFragment {
    private OnSearchResultItemClickListener onSearchResultItemClickListener;
    private LoadingDialog loadingDialog;

    @Override
    protected void init() {
        super.init();
        loadingDialog = LoadingDialog.create(getActivity());
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        // The array holds just the current user id, read from CacheManager at the moment the
        // modules are resolved.
        String[] paramArr = new String[]{CacheManager.getInstance().getUserId()};
        List<SearchableModule> list = new ArrayList<>();
        StaffSearchModule module = new StaffSearchModule(paramArr);
        module.setCallIconVisible(false);
        // The listener is copied into the modules when they are built, so
        // setOnSearchResultItemClickListener must be called before modules are resolved; a later
        // call does not reach modules that already exist.
        module.setOnSearchResultItemClickListener(onSearchResultItemClickListener);
        GroupSearchModule groupSearchModule = new GroupSearchModule();
        groupSearchModule.setOnSearchResultItemClickListener(onSearchResultItemClickListener);
        list.add(module);
        list.add(groupSearchModule);
        return list;
    }

    @Override
    public String searchHint() {
        return getString(R.string.rce_search_staff_name_or_group_name);
    }

    public void setOnSearchResultItemClickListener(OnSearchResultItemClickListener searchResultItemClickListener) {
        this.onSearchResultItemClickListener = searchResultItemClickListener;
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        // Always false, so this screen reports that no search portal is shown.
        return false;
    }
}
