/*
 * Search screen for choosing a single cloud document. It searches with a plain cloud-doc module,
 * registers itself as that module's click handler, and passes the clicked document's guid to an
 * optional listener. It keeps no selection state and does not call PickManager. The search portal
 * is hidden.
 */
package cn.rongcloud.select.search;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCloudDocItemClickListener;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.modules.CloudDocSearchModule;

import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchAndSinglePickCloudDocFragment extends BaseSearchCenterFragment implements OnSearchResultItemClickListener {
    private String[] exceptFilterIds;
    private OnCloudDocItemClickListener onCloudDocItemClickListener;
    /**
     * This one module instance is returned on every resolve and has its click listener reset each
     * time.
     */
    private CloudDocSearchModule cloudDocSearchModule = new CloudDocSearchModule();

    public SearchAndSinglePickCloudDocFragment() {
    }

    public SearchAndSinglePickCloudDocFragment(String[] exceptFilterIds) {
        this.exceptFilterIds = exceptFilterIds;
    }

    @Override
    protected List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> searchModuleList = new ArrayList<>();
        searchModuleList.add(cloudDocSearchModule);
        // Without this registration, clicks on document results would not reach onResultItemClick.
        cloudDocSearchModule.setOnSearchResultItemClickListener(this);
        return searchModuleList;
    }
    @Override
    public String searchHint() {
        return getString(R.string.qf_txt_cloud_doc_placeholder);
    }

    @Override
    public void onResultItemClick(Object item) {
        // Results of any other type are ignored without notice.
        if (item instanceof InternaSearchCloudDocInfo) {
            InternaSearchCloudDocInfo info = (InternaSearchCloudDocInfo) item;
            if (info != null) {
                // If no listener has been set, the click has no effect.
                if (onCloudDocItemClickListener != null) {
                    onCloudDocItemClickListener.onDocItemClick(info.getGuid());
                }
            }
        }
    }

    public void setOnCloudDocItemClickListener(OnCloudDocItemClickListener onCloudDocItemClickListener) {
        this.onCloudDocItemClickListener = onCloudDocItemClickListener;
    }

    @Override
    public boolean getIsSearchPortalVisible() {
        return false;
    }
}
