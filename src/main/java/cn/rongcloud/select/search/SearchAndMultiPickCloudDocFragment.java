/*
 * Search screen for choosing several cloud documents at once. It supplies the base search fragment
 * with a single checkable cloud-doc search module and registers itself as the result-click
 * handler. Each clicked document result toggles that document's guid in the shared PickManager
 * selection, then forwards the guid to an optional listener. The search portal is hidden and no
 * default module is set.
 */
package cn.rongcloud.select.search;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCloudDocItemClickListener;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.picker.search.CheckableCloudDocSearchModule;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;

import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchAndMultiPickCloudDocFragment extends BaseSearchCenterFragment implements OnSearchResultItemClickListener {
    private String[] exceptFilterIds;
    /**
     * One module instance is created with the fragment and handed to the base class every time the
     * modules are resolved.
     */
    private CheckableCloudDocSearchModule checkableCloudDocSearchModule = new CheckableCloudDocSearchModule();
    private OnCloudDocItemClickListener onCloudDocItemClickListener;
    public SearchAndMultiPickCloudDocFragment() {
    }

    public SearchAndMultiPickCloudDocFragment(String[] exceptFilterIds) {
        this.exceptFilterIds = exceptFilterIds;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> searchModuleList = new ArrayList<>();
        searchModuleList.add(checkableCloudDocSearchModule);
        return searchModuleList;
    }

    @Override
    protected SearchableModule onResolveDefaultSearchModule() {
        // Returning null leaves the base search center without a preselected module.
        return null;
    }

    @Override
    public String searchHint() {
        return getString(R.string.qf_txt_cloud_doc_placeholder);
    }

    public void setOnCloudDocItemClickListener(OnCloudDocItemClickListener onCloudDocItemClickListener) {
        this.onCloudDocItemClickListener = onCloudDocItemClickListener;
    }

    @Override
    public void onResultItemClick(Object item) {
        // Any item other than a cloud-doc result is ignored, so the selection does not change.
        String guid = null;
        if (item instanceof InternaSearchCloudDocInfo) {
            InternaSearchCloudDocInfo info = (InternaSearchCloudDocInfo) item;
            guid = info.getGuid();

            // The toggle is driven by the selection state PickManager holds for this guid. For
            // example, UN_CHECKED makes isToCheck return true and the guid becomes checked, while
            // any other status makes it return false and the guid becomes unchecked.
            CheckStatus status = PickManager.getInstance().getStaffCheckStatus(guid);
            PickManager.getInstance().checkStaff(guid, isToCheck(status));

            if (info != null) {
                // The listener is optional; the selection is still toggled when none has been set.
                if (onCloudDocItemClickListener != null) {
                    onCloudDocItemClickListener.onDocItemClick(guid);
                }
            }
        }

    }

    /**
     * Returns true when a click should select the item, meaning it is not currently fully
     * selected. PART_CHECKED, PART_UNCHECKABLE and UN_CHECKED lead to selection; every other
     * status leads to deselection.
     */
    protected boolean isToCheck(CheckStatus status) {
        return status == CheckStatus.PART_CHECKED || status == CheckStatus.PART_UNCHECKABLE
                || status == CheckStatus.UN_CHECKED;
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        // Returning false hides the base fragment's search portal.
        return false;
    }

}
