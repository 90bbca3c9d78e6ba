/*
 * Search screen for forwarding that offers only a staff module and a group module, both checkable.
 * The constructor's robot IDs go to the staff module, and no default module, hint or portal is
 * supplied.
 */
package cn.rongcloud.picker;

import cn.rongcloud.picker.search.CheckableGroupSearchModule;
import cn.rongcloud.picker.search.CheckableStaffSearchModule;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.SearchableModule;

import java.util.ArrayList;
import java.util.List;

public class SearchAndMultiPickForwardFragment extends BaseSearchCenterFragment {

  /**
   * Created once per fragment, so every call to onResolveSearchableModules returns this same group
   * module instance.
   */
  private CheckableGroupSearchModule checkableGroupSearchModule =
      new CheckableGroupSearchModule();
  private final String[] exceptFilterRobotIds;

  public SearchAndMultiPickForwardFragment() {
    // With the no-argument constructor, the list of robot IDs excluded from filtering is empty.
    this(new String[] {});
  }

  public SearchAndMultiPickForwardFragment(String[] exceptFilterRobotIds) {
    this.exceptFilterRobotIds = exceptFilterRobotIds;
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
    // Unlike the group module, a new staff module is built on each call, carrying the robot IDs
    // given to the constructor.
    CheckableStaffSearchModule checkableSearchPortalModule =
        new CheckableStaffSearchModule(exceptFilterRobotIds);
    List<SearchableModule> searchableModules = new ArrayList<>();
    // The staff module is added first, so it comes before the group module in the returned list.
    searchableModules.add(checkableSearchPortalModule);
    searchableModules.add(checkableGroupSearchModule);
    return searchableModules;
  }

  @Override
  public String searchHint() {
    return "";
  }

  @Override
  public boolean getIsSearchPortalVisible() {
    return false;
  }

}
