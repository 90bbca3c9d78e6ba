/*
 * Sets up a search screen with a single checkable friend-search module, built from an empty string
 * array. Search history is turned off and null is returned for the hint.
 */
package cn.rongcloud.contactx.portal;

import cn.rongcloud.picker.search.CheckableFriendSearchModule;
import cn.rongcloud.searchx.BaseSearchFragment;
import cn.rongcloud.searchx.SearchableModule;

import java.util.ArrayList;
import java.util.List;

public class FriendSearchFragment extends BaseSearchFragment {

    @Override
    public List<SearchableModule> onResolveSearchableModules() {
        List<SearchableModule> modules = new ArrayList<>();
        // Only one module is registered, so results come from friend search alone.
        CheckableFriendSearchModule searchModule = new CheckableFriendSearchModule(new String[0]);
        modules.add(searchModule);
        return modules;
    }

    @Override
    protected boolean isShowHistory() {
        return false;
    }

    @Override
    public String searchHint() {
        return null;
    }
}
