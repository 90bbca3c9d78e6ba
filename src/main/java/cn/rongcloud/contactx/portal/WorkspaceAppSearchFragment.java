/*
 * Builds a search screen over workspace apps through one WorkspaceAppSearchModule. A tap on a
 * result forwards that app's Android URL and name to the listener held here. The listener is read
 * only when onResolveSearchableModules builds the module, so it must be set before that call for
 * taps to be forwarded.
 */
package cn.rongcloud.contactx.portal;

import cn.rongcloud.contactx.common.OnWorkspaceAppItemClickListener;
import cn.rongcloud.searchx.BaseSearchFragment;
import cn.rongcloud.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.searchx.SearchableModule;
import cn.rongcloud.searchx.modules.WorkspaceAppSearchModule;

import io.rong.imkit.model.WorkspaceAppInfo;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceAppSearchFragment extends BaseSearchFragment {

    private OnWorkspaceAppItemClickListener onWorkspaceAppItemClickListener;

    public void setOnWorkspaceAppItemClickListener(final OnWorkspaceAppItemClickListener onWorkspaceAppItemClickListener) {
        this.onWorkspaceAppItemClickListener = onWorkspaceAppItemClickListener;
    }

    @Override
    public List<SearchableModule> onResolveSearchableModules() {
        WorkspaceAppSearchModule workspaceAppSearchModule = new WorkspaceAppSearchModule();
        // If no listener was set, the module is returned without a click listener.
        if (onWorkspaceAppItemClickListener != null) {
            workspaceAppSearchModule.setOnSearchResultItemClickListener(new OnSearchResultItemClickListener<WorkspaceAppInfo>() {
                @Override
                public void onResultItemClick(WorkspaceAppInfo item) {
                    // The Android URL, not an id, is what identifies the chosen app to the
                    // listener.
                    onWorkspaceAppItemClickListener.onWorkspaceAppItemClick(item.getAndroidUrl(), item.getName());
                }
            });
        }

        // Each call builds a new list that holds exactly one module.
        List<SearchableModule> searchableModules = new ArrayList<>();
        searchableModules.add(workspaceAppSearchModule);
        return searchableModules;
    }

    @Override
    public String searchHint() {
        return "todo search contact hint";
    }

}
