/*
 * Feeds a list for one organization level, in which staff, departments and sub-companies can be
 * checked for picking. updateAdapterItems filters the loaded members by contact visibility and
 * lays them out as staff, then departments, then sub-companies, with a divider before each group.
 * onCreateViewHolder maps each layout id to a holder and wires the check and click listeners into
 * it. onBindViewHolder draws each checkable row from two caches of full member details, fetching
 * any missing entry asynchronously, and reads check states from PickManager and the owning
 * fragment. notifyItemChangedByItemId lets the fragment redraw rows after those states change.
 */
package cn.rongcloud.picker.organization;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.CategoryLabelItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.organization.BaseOrganizationMemberAdapter;
import cn.rongcloud.picker.OnCheckDepartItemListener;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.OnCheckSubCompanyItemListener;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.viewHolder.CheckableDepartmentItemViewHolder;
import cn.rongcloud.picker.organization.viewHolder.CheckableStaffItemViewHolder;
import cn.rongcloud.picker.organization.viewHolder.CheckableSubCompanyItemViewHolder;
import cn.rongcloud.picker.organization.viewHolder.SearchCheckStaffItemViewHolder;
import cn.rongcloud.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.util.Utils;

import com.brivario.teamslib.config.ContactPermFilterUtil;

import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrganizationMemberPickAdapter extends BaseOrganizationMemberAdapter {
    protected OnCheckStaffItemListener onCheckStaffItemListener;
    private OnCheckDepartItemListener onCheckDepartItemListener;
    private OnCheckSubCompanyItemListener onCheckSubCompanyItemListener;


    /**
     * Full organization details keyed by member id, filled only by the fetch callbacks in
     * onBindViewHolder, so later binds of the same row skip the fetch.
     */
    private HashMap<String, OrganizationMemberInfo> organizationMemberInfoCache =
            new HashMap<>();
    /**
     * Full staff details keyed by member id, filled the same way as organizationMemberInfoCache.
     */
    private HashMap<String, StaffInfo> staffInfoCache = new HashMap<>();
    /**
     * Read once per adapter from the feature config; when true, every non-divider row gets a
     * transparent hover background.
     */
    private boolean isShowWaterMark;

    /**
     * Supplies organization check states, label strings and the activity resources used by the
     * watermark background.
     */
    private OrganizationMemberPickFragment fragment;

    public OrganizationMemberPickAdapter(OrganizationMemberPickFragment fragment) {
        this.fragment = fragment;
        isShowWaterMark = FeatureConfigManager.getInstance()
                .getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    /**
     * Set only by the two-argument constructor; while it is null, updateAdapterItems never adds
     * the network-unavailable row.
     */
    private Context mContext;

    public OrganizationMemberPickAdapter(Context context, OrganizationMemberPickFragment fragment) {
        this.mContext = context;
        this.fragment = fragment;
        isShowWaterMark = FeatureConfigManager.getInstance()
                .getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    public void setOnCheckStaffItemListener(OnCheckStaffItemListener onCheckStaffItemListener) {
        this.onCheckStaffItemListener = onCheckStaffItemListener;
    }

    public void setOnCheckDepartItemListener(OnCheckDepartItemListener onCheckDepartItemListener) {
        this.onCheckDepartItemListener = onCheckDepartItemListener;
    }

    public void setOnCheckSubCompanyItemListener(OnCheckSubCompanyItemListener onCheckSubCompanyItemListener) {
        this.onCheckSubCompanyItemListener = onCheckSubCompanyItemListener;
    }

    /**
     * Wrapper factories, one per member kind, so a subclass can wrap a row's value differently
     * without changing the layout order in updateAdapterItems.
     */
    protected ItemWrapper getStaffItemWrapper(int layoutId, BaseOrgMemberInfo baseOrgMemberInfo) {
        return new ItemWrapper<>(layoutId, baseOrgMemberInfo);
    }

    protected ItemWrapper getDepartmentItemWrapper(int layoutId, BaseOrgMemberInfo baseOrgMemberInfo) {
        return new ItemWrapper<>(layoutId, baseOrgMemberInfo);
    }

    protected ItemWrapper getCompanyItemWrapper(int layoutId, BaseOrgMemberInfo baseOrgMemberInfo) {
        return new ItemWrapper<>(layoutId, baseOrgMemberInfo);
    }

    /**
     * The view type is the row's layout id, so the inflated layout and the holder class are both
     * chosen from it. Listeners are attached here once per holder rather than on each bind, so the
     * setters must be called before the first holder is created.
     */
    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        BaseItemViewHolder viewHolder = null;
        // The network-unavailable row reuses the divider holder, so it gets no listeners and no
        // watermark background.
        if (viewType == R.layout.rce_item_divider_20 || viewType == R.layout.rce_item_network_unavailable) {
            viewHolder = new DividerItemViewHolder(v);
        } else if (viewType == R.layout.rce_contactx_check_staff_item) {
            // SearchCheckStaffItemViewHolder is used as a CheckableStaffItemViewHolder, which is
            // where the staff check listener is set.
            viewHolder = new SearchCheckStaffItemViewHolder(v);
            CheckableStaffItemViewHolder checkableStaffItemViewHolder
                    = (CheckableStaffItemViewHolder) viewHolder;
            checkableStaffItemViewHolder.setOnCheckStaffItemListener(
                    onCheckStaffItemListener);
        } else if (viewType == R.layout.rce_item_contact_category) {
            viewHolder = new CategoryLabelItemViewHolder(v);
        } else if (viewType == R.layout.rce_contactx_check_organization_department_item) {
            viewHolder = new CheckableDepartmentItemViewHolder(v);
            CheckableDepartmentItemViewHolder checkableDepartmentItemViewHolder
                    = (CheckableDepartmentItemViewHolder) viewHolder;
            checkableDepartmentItemViewHolder.setOnCheckDepartItemListener(
                    onCheckDepartItemListener);
            checkableDepartmentItemViewHolder.setOnOrganizationItemClickListener(
                    onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_check_sub_company_item) {
            viewHolder = new CheckableSubCompanyItemViewHolder(v);
            CheckableSubCompanyItemViewHolder checkableSubCompanyItemViewHolder
                    = (CheckableSubCompanyItemViewHolder) viewHolder;
            checkableSubCompanyItemViewHolder.setOnSubCompanyItemClickListener(
                    onSubCompanyItemClickListener);
            checkableSubCompanyItemViewHolder.setOnCheckOrganizationMemberListener(
                    onCheckSubCompanyItemListener);
        }

        // DividerItemViewHolder rows, which are dividers and the network row, keep their own
        // background.
        if (isShowWaterMark
                && !(viewHolder instanceof DividerItemViewHolder)) {
            viewHolder.itemView.setBackground(fragment.getActivity().getResources()
                    .getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // Only checkable rows need member details and check states; dividers and category labels
        // take the plain branch at the end.
        if (holder instanceof CheckableItemViewHolder) {
            BaseOrgMemberInfo baseOrgMemberInfo
                    = (BaseOrgMemberInfo) items.get(position).getItemValue();
            switch (baseOrgMemberInfo.getType()) {
                case DEPARTMENT:
                case NORMAL_COMPANY:
                case INDEPENDENT_COMPANY:
                    // Departments and both company kinds share the organization path: details come
                    // from organizationMemberInfoCache and the check state from the fragment.
                    OrganizationMemberInfo organizationMemberInfo = organizationMemberInfoCache.get(
                            baseOrgMemberInfo.getId());
                    CheckableItemViewHolder checkableItemViewHolder
                            = (CheckableItemViewHolder) holder;

                    if (organizationMemberInfo != null) {
                        checkableItemViewHolder.update(organizationMemberInfo, fragment.getOrganizationMemberCheckStatus(
                                organizationMemberInfo), currentOrgManagerId);
                    } else {
                        // On a cache miss, the row is first drawn as DISABLED with a stub that
                        // holds only the id, so it cannot be checked before its details arrive.
                        organizationMemberInfo = new OrganizationMemberInfo();
                        organizationMemberInfo.setId(baseOrgMemberInfo.getId());
                        checkableItemViewHolder.update(organizationMemberInfo,
                                CheckStatus.DISABLED, currentOrgManagerId);
                        OrganizationTask.getInstance().getOrganizationInfo(baseOrgMemberInfo.getId(),
                                new SimpleResultCallback<OrganizationMemberInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(
                                            OrganizationMemberInfo organizationMemberInfo) {
                                        // A null result is stored as well, but HashMap.get then
                                        // returns null, so the next bind of that id fetches again.
                                        organizationMemberInfoCache.put(baseOrgMemberInfo.getId(),
                                                organizationMemberInfo);
                                        // A recycled holder may have been rebound to another item
                                        // while the fetch ran; it is redrawn only if it is still
                                        // bound to this id, and otherwise only the cache is
                                        // updated.
                                        if (organizationMemberInfo != null && organizationMemberInfo.getId().equals(checkableItemViewHolder.getBindItemId())) {
                                            checkableItemViewHolder.update(organizationMemberInfo,
                                                    fragment.getOrganizationMemberCheckStatus(
                                                            organizationMemberInfo), currentOrgManagerId);
                                        }
                                    }
                                });
                    }

                    break;
                case STAFF:
                    // Staff rows take their check state from PickManager by user id, not by the
                    // member id that keys the cache.
                    StaffInfo staffInfo = staffInfoCache.get(baseOrgMemberInfo.getId());
                    CheckableItemViewHolder checkableStaffItemViewHolder
                            = (CheckableItemViewHolder) holder;

                    if (staffInfo != null) {
                        checkableStaffItemViewHolder.update(staffInfo, PickManager.getInstance()
                                .getStaffCheckStatus(staffInfo.getUserId()), currentOrgManagerId);
                    } else {
                        staffInfo = new StaffInfo();
                        staffInfo.setId(baseOrgMemberInfo.getId());
                        checkableStaffItemViewHolder.update(staffInfo,
                                CheckStatus.DISABLED, currentOrgManagerId);
                        UserTask.getInstance().getStaffInfo(baseOrgMemberInfo.getId(),
                                new SimpleResultCallback<StaffInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                        staffInfoCache.put(baseOrgMemberInfo.getId(), staffInfo);
                                        // The same rebinding guard as the organization callback,
                                        // here compared against the member id that the fetch was
                                        // made for.
                                        if (staffInfo != null && baseOrgMemberInfo.getId().equals(checkableStaffItemViewHolder.getBindItemId())) {
                                            checkableStaffItemViewHolder.update(staffInfo,
                                                    PickManager.getInstance()
                                                            .getStaffCheckStatus(
                                                                    staffInfo.getUserId()), currentOrgManagerId);
                                        }
                                    }
                                });
                    }

                    break;
            }
        } else {
            ((BaseItemViewHolder<Object>) holder).update(items.get(position).getItemValue(), currentOrgManagerId);
        }
    }

    /**
     * A null list leaves the current items untouched; otherwise the whole list is rebuilt. The
     * caller is expected to notify the view of the change.
     */
    @Override
    protected void updateAdapterItems(List<BaseOrgMemberInfo> baseOrgMemberInfos) {
        if (baseOrgMemberInfos != null) {
            List<BaseOrgMemberInfo> staffMemberInfos = new ArrayList<>();
            List<BaseOrgMemberInfo> departmentMemberInfos = new ArrayList<>();
            List<BaseOrgMemberInfo> companyMemberInfos = new ArrayList<>();
            items.clear();
            for (BaseOrgMemberInfo baseOrgMemberInfo : baseOrgMemberInfos) {

                // Only DEPARTMENT, STAFF and NORMAL_COMPANY members are laid out. Members of any
                // other type, and any member whose id fails the visibility check, get no row.
                switch (baseOrgMemberInfo.getType()) {
                    case DEPARTMENT:
                        if (ContactPermFilterUtil.getInstance().isOrgContactVisible(baseOrgMemberInfo.getId())) {
                            departmentMemberInfos.add(baseOrgMemberInfo);
                        }
                        break;
                    case STAFF:
                        if (ContactPermFilterUtil.getInstance().isOrgContactVisible(baseOrgMemberInfo.getId())) {
                            staffMemberInfos.add(baseOrgMemberInfo);
                        }
                        break;
                    case NORMAL_COMPANY:
                        if (ContactPermFilterUtil.getInstance().isOrgContactVisible(baseOrgMemberInfo.getId())) {
                            companyMemberInfos.add(baseOrgMemberInfo);
                        }
                        break;
                }
            }

            // An empty group adds nothing, not even its divider. For example, two staff and no
            // departments or companies give three rows: a divider and two staff rows.
            if (staffMemberInfos.size() > 0) {
                ItemWrapper dividerItemWrapper =
                        new ItemWrapper<>(R.layout.rce_item_divider_20, null);
                items.add(dividerItemWrapper);

                for (BaseOrgMemberInfo baseOrgMemberInfo : staffMemberInfos) {
                    ItemWrapper staffItemWrapper = getStaffItemWrapper(R.layout.rce_contactx_check_staff_item,
                            baseOrgMemberInfo);
                    items.add(staffItemWrapper);
                }
            }

            // Departments and sub-companies also get a category label row after their divider,
            // which staff do not.
            if (departmentMemberInfos.size() > 0) {
                ItemWrapper dividerItemWrapper =
                        new ItemWrapper<>(R.layout.rce_item_divider_20, null);
                items.add(dividerItemWrapper);
                ItemWrapper categoryItemWrapper =
                        new ItemWrapper<>(R.layout.rce_item_contact_category,
                                fragment.getString(R.string.rce_group_type)
                        );
                items.add(categoryItemWrapper);

                for (BaseOrgMemberInfo baseOrgMemberInfo : departmentMemberInfos) {
                    ItemWrapper stringItemWrapper = getDepartmentItemWrapper(R.layout.rce_contactx_check_organization_department_item,
                            baseOrgMemberInfo);
                    items.add(stringItemWrapper);
                }
            }

            if (companyMemberInfos.size() > 0) {
                ItemWrapper dividerItemWrapper =
                        new ItemWrapper<>(R.layout.rce_item_divider_20, null);
                items.add(dividerItemWrapper);
                ItemWrapper categoryItemWrapper =
                        new ItemWrapper<>(R.layout.rce_item_contact_category,
                                fragment.getString(R.string.rce_sub_company)
                        );
                items.add(categoryItemWrapper);

                for (BaseOrgMemberInfo baseOrgMemberInfo : companyMemberInfos) {
                    ItemWrapper companyItemWrapper = getCompanyItemWrapper(R.layout.rce_contactx_check_sub_company_item,
                            baseOrgMemberInfo);
                    items.add(companyItemWrapper);
                }
            }
            // The network row is always appended last, after every group, and only when a context
            // is known.
            if (mContext != null && !Utils.isNetWorkAvailable(mContext)) {
                ItemWrapper itemWrapper =
                        new ItemWrapper<>(R.layout.rce_item_network_unavailable, null);
                items.add(itemWrapper);
            }
        }
    }

    /**
     * An empty id redraws the whole list. Otherwise the first row whose value is a
     * BaseOrgMemberInfo with that id is redrawn alone; rows such as dividers and labels are
     * skipped by the type check.
     */
    public void notifyItemChangedByItemId(String itemId) {
        if (items != null && items.size() != 0) {
            if (TextUtils.isEmpty(itemId)) {
                notifyDataSetChanged();
            } else {
                int count = items.size();
                for (int i = 0; i < count; ++i) {
                    ItemWrapper itemWrapper = items.get(i);
                    if (itemWrapper.getItemValue() instanceof BaseOrgMemberInfo) {
                        BaseOrgMemberInfo baseOrgMemberInfo = (BaseOrgMemberInfo) itemWrapper.getItemValue();
                        if (baseOrgMemberInfo.getId().equals(itemId)) {
                            notifyItemChanged(i);
                            return;
                        }
                    }
                }
                // No row matched the id, so every row is redrawn instead.
                notifyDataSetChanged();
            }

        }
    }
}
