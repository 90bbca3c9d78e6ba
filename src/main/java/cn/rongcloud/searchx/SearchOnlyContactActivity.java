/*
 * Supplies BaseSearchActivity with a single StaffSearchModule, so this screen searches staff only.
 */
package cn.rongcloud.searchx;

import cn.rongcloud.searchx.modules.StaffSearchModule;

public class SearchOnlyContactActivity extends BaseSearchActivity {

    @Override
    public SearchableModule onResolveSearchableModule() {
        return new StaffSearchModule();
    }
}
