/*
 * Search screen for choosing several conversation targets: staff, groups and, in meeting picks,
 * organizations. Robot IDs to exclude travel through the fragment arguments, are read back in
 * onCreate, and are passed to the staff search module when the modules are resolved. Clicking a
 * result toggles that entity in the shared PickManager selection. Staff and group clicks are then
 * reported to the staff item listener, which must be set first.
 */
package cn.rongcloud.select.search;

import android.os.Bundle;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.picker.search.CheckableGroupSearchModule;
import cn.rongcloud.picker.search.CheckableOrganizationSearchModule;
import cn.rongcloud.picker.search.CheckableStaffSearchModule;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;

import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.SearchOrganizationInfo;
import io.rong.imkit.model.SearchStaffInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchAndMultiPickConversationFragment extends BaseSearchCenterFragment implements OnSearchResultItemClickListener {
    /**
     * The bundle key for the excluded robot IDs. It differs from the key used by the single-pick
     * screen.
     */
    private static final String ARG_EXCEPT_FILTER_ROBOT_IDS = "exceptFilterRobotIds";

    /**
     * Starts empty so that a fragment built without arguments still hands the staff module a
     * non-null array.
     */
    private String[] exceptFilterRobotIds = new String[0];
    private OnStaffItemClickListener onStaffItemClickListener;

    /**
     * The IDs are passed through fragment arguments rather than a field, because Android restores
     * arguments when it recreates the fragment.
     */
    public static SearchAndMultiPickConversationFragment newInstance(String[] exceptFilterRobotIds) {
        SearchAndMultiPickConversationFragment fragment = new SearchAndMultiPickConversationFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_EXCEPT_FILTER_ROBOT_IDS, exceptFilterRobotIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This replaces the empty default with whatever the arguments hold. It runs before the
            // modules are resolved, so the staff module sees these IDs.
            exceptFilterRobotIds = getArguments().getStringArray(ARG_EXCEPT_FILTER_ROBOT_IDS);
        }
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        return null;
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> searchModuleList = new ArrayList<>();
        searchModuleList.add(new CheckableStaffSearchModule(exceptFilterRobotIds));
        searchModuleList.add(new CheckableGroupSearchModule());
        // The organization search is offered only when the current pick is for a meeting, so
        // organization results appear only in that mode.
        if (PickManager.getInstance().getPickType() == CommonConstant.PickConst.PickType.MEETING) {
            searchModuleList.add(new CheckableOrganizationSearchModule());
        }
        return searchModuleList;
    }

    @Override
    public String searchHint() {
        return getString(R.string.rce_search_category_group_contact_name);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public void onResultItemClick(Object item) {
        // Each result type toggles its own kind of selection in PickManager: staff with
        // checkStaff, groups with checkGroup and organizations with checkOrganization. A group's
        // current status is looked up with getStaffCheckStatus.
        String id = null;
        if (item instanceof SearchStaffInfo) {
            SearchStaffInfo info = (SearchStaffInfo) item;
            id = info.getId();

            CheckStatus status = PickManager.getInstance().getStaffCheckStatus(id);
            PickManager.getInstance().checkStaff(id, isToCheck(status));

            if (info != null) {
                // This is called without a null check, so setOnStaffItemClickListener must be
                // called before a staff or group result can be clicked.
                onStaffItemClickListener.onStaffItemClick(info.getId(), info.getName());
            }
        } else if (item instanceof SearchGroupInfo) {
            SearchGroupInfo info = (SearchGroupInfo) item;
            id = info.getId();

            CheckStatus status = PickManager.getInstance().getStaffCheckStatus(id);
            PickManager.getInstance().checkGroup(id, isToCheck(status));

            if (info != null) {
                onStaffItemClickListener.onGroupItemClick(info.getId(), info.getGroupName());
            }
        } else if (item instanceof SearchOrganizationInfo) {
            SearchOrganizationInfo info = (SearchOrganizationInfo) item;
            id = info.getId();

            CheckStatus status = PickManager.getInstance().getOrgnizationCheckStatus(id);
            // Organization clicks only toggle the selection and send no listener callback.
            PickManager.getInstance().checkOrganization(id, isToCheck(status));
        }

    }

    /**
     * Returns true when the click should select the entity. PART_CHECKED, PART_UNCHECKABLE and
     * UN_CHECKED select it; any other status deselects it.
     */
    protected boolean isToCheck(CheckStatus status) {
        return status == CheckStatus.PART_CHECKED || status == CheckStatus.PART_UNCHECKABLE
                || status == CheckStatus.UN_CHECKED;
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        return false;
    }

}
