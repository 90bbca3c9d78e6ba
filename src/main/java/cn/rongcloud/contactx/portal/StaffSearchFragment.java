/*
 * Builds a search screen that searches staff through one StaffSearchModule. When a listener is
 * set, a tap on a staff result passes that result's id and name to it. The listener is read only
 * while onResolveSearchableModules builds the module, so it must be set before that call.
 */
package cn.rongcloud.contactx.portal;

import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.searchx.BaseSearchFragment;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.modules.StaffSearchModule;

import io.rong.imkit.model.SearchStaffInfo;

import java.util.ArrayList;
import java.util.List;

public class StaffSearchFragment extends BaseSearchFragment {

    private OnStaffItemClickListener onStaffItemClickListener;

    public void setOnStaffItemClickListener(final OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public List<SearchableModule> onResolveSearchableModules() {
        StaffSearchModule staffSearchModule = new StaffSearchModule();
        // With no listener set, the module gets no result click listener, so taps on results are
        // not forwarded from here.
        if (onStaffItemClickListener != null) {
            staffSearchModule.setOnSearchResultItemClickListener(new OnSearchResultItemClickListener<SearchStaffInfo>() {
                @Override
                public void onResultItemClick(SearchStaffInfo item) {
                    // Only the id and name of the tapped result reach the outer listener.
                    onStaffItemClickListener.onStaffItemClick(item.getId(), item.getName());
                }
            });
        }

        List<SearchableModule> searchableModules = new ArrayList<>();
        searchableModules.add(staffSearchModule);
        return searchableModules;
    }

    @Override
    public String searchHint() {
        return "todo search contact hint";
    }

}
