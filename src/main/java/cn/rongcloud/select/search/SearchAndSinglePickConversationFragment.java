/*
 * Search screen for choosing a single staff member or group as a conversation target. Robot IDs to
 * exclude are stored in the fragment arguments and read back in onCreate. A new staff search
 * module is then built from them each time the modules are resolved, next to one reused group
 * module. Both modules send clicks back to this fragment, which forwards the clicked ID and name
 * to the staff item listener without changing any selection state.
 */
package cn.rongcloud.select.search;

import android.os.Bundle;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.modules.GroupSearchModule;
import cn.rongcloud.searchx.modules.StaffSearchModule;

import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchStaffInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchAndSinglePickConversationFragment extends BaseSearchCenterFragment implements OnSearchResultItemClickListener {
    /**
     * This key is separate from the multi-pick screen's key, so the two fragments read only their
     * own arguments.
     */
    private static final String ARG_EXCEPT_FILTER_ROBOT_IDS_SINGLE = "exceptFilterRobotIdsSingle";
    /**
     * Starts as an empty array, so a fragment created without newInstance excludes no robots.
     */
    private String[] exceptFilterRobotIds = new String[0];
    private OnStaffItemClickListener onStaffItemClickListener;

    /**
     * Kept as a field and reused. The staff module, by contrast, is rebuilt on each resolve so
     * that it picks up the current exclusion list.
     */
    private GroupSearchModule groupSearchModule = new GroupSearchModule();

    public static SearchAndSinglePickConversationFragment newInstance(String[] exceptFilterRobotIds) {
        SearchAndSinglePickConversationFragment fragment = new SearchAndSinglePickConversationFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_EXCEPT_FILTER_ROBOT_IDS_SINGLE, exceptFilterRobotIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This must run before onResolveSearchableModules; otherwise the staff module would be
            // built with the empty default.
            exceptFilterRobotIds = getArguments().getStringArray(ARG_EXCEPT_FILTER_ROBOT_IDS_SINGLE);
        }
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        StaffSearchModule staffSearchModule = new StaffSearchModule(exceptFilterRobotIds);
        List<SearchableModule> searchModules = new ArrayList<>();
        searchModules.add(staffSearchModule);
        searchModules.add(groupSearchModule);
        // Both modules route their clicks to onResultItemClick, which dispatches by result type.
        staffSearchModule.setOnSearchResultItemClickListener(this);
        groupSearchModule.setOnSearchResultItemClickListener(this);
        return searchModules;
    }

    @Override
    public String searchHint() {
        // Shows a generic keyword hint because staff and groups are searched together.
        return getString(R.string.rce_please_enter_keyword);
    }

    @Override
    public void onResultItemClick(Object item) {
        // Results that are neither staff nor groups are ignored.
        if (item instanceof SearchStaffInfo) {
            SearchStaffInfo searchStaffInfo = (SearchStaffInfo) item;
            handleStaffItemClick(searchStaffInfo);
        } else if (item instanceof SearchGroupInfo) {
            SearchGroupInfo searchGroupInfo = (SearchGroupInfo) item;
            handleGroupItemClick(searchGroupInfo);
        }
    }

    private void handleStaffItemClick(SearchStaffInfo staffInfo) {
        if (staffInfo != null) {
            // The listener is used without a null check, so setOnStaffItemClickListener must be
            // called before any staff or group result can be clicked.
            onStaffItemClickListener.onStaffItemClick(staffInfo.getId(), staffInfo.getName());
        }
    }

    private void handleGroupItemClick(SearchGroupInfo groupInfo) {
        if (groupInfo != null) {
            // Sends the group's ID and its group name to the same listener that receives staff
            // clicks.
            onStaffItemClickListener.onGroupItemClick(groupInfo.getId(), groupInfo.getGroupName());
        }
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        return false;
    }


}
