/*
 * Supplies the base search center with its module list, which holds only a cloud message search
 * module.
 */
package cn.rongcloud.searchx.cloud;

import java.util.ArrayList;
import java.util.List;

public class CloudSearchCenterFragment extends BaseCloudSearchCenterFragment {
    @Override
    protected List<CloudSearchableModule> onResolveSearchableModules() {
        List<CloudSearchableModule> modules = new ArrayList<>();
        modules.add(new CloudMessageSearchModule());
        return modules;
    }
}
