/*
 * Turns a flat list of organization members into a sectioned list: staff first, then departments
 * under a label, then sub-companies under a label. Each section is preceded by a divider row. Only
 * members that the permission filter reports as visible are kept. Each row's layout resource ID
 * also serves as its view type, so onCreateViewHolder inflates that layout and picks the holder
 * class from it. onBindViewHolder passes the wrapped value and the base class's current manager ID
 * to the holder. Alias and portrait updates find a staff row by ID and re-bind it.
 */
package cn.rongcloud.contactx.organization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.CategoryLabelItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.organization.viewHolder.DepartmentItemViewHolder;
import cn.rongcloud.contactx.organization.viewHolder.StaffItemViewHolder;
import cn.rongcloud.contactx.organization.viewHolder.SubCompanyItemViewHolder;

import com.brivario.teamslib.config.ContactPermFilterUtil;

import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;

import java.util.ArrayList;
import java.util.List;

public class OrganizationMemberAdapter extends BaseOrganizationMemberAdapter {

    /**
     * Used only to resolve the section label strings while the rows are being rebuilt.
     */
    private Context mContext;
    /**
     * Copied into each staff holder at the moment the holder is created, so a listener set later
     * does not reach holders that already exist.
     */
    private OnStaffItemClickListener onStaffItemClickListener;
    /**
     * Read once from the feature config when the adapter is built, so a later config change does
     * not affect this instance.
     */
    private boolean isShowWaterMark;

    public OrganizationMemberAdapter(Context context) {
        this.mContext = context;
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);

    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout ID and is inflated directly. Passing false leaves
        // attaching the view to the list.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Stays null and is returned as null when the view type matches none of the five layouts
        // handled below.
        BaseItemViewHolder viewHolder = null;
        if (viewType == R.layout.rce_item_divider_20) {
            viewHolder = new DividerItemViewHolder(view);
        } else if (viewType == R.layout.rce_contactx_staff_item) {
            StaffItemViewHolder staffItemViewHolder = new StaffItemViewHolder(view);
            staffItemViewHolder.setOnStaffItemClickListener(onStaffItemClickListener);
            viewHolder = staffItemViewHolder;
        } else if (viewType == R.layout.rce_item_contact_category) {
            viewHolder = new CategoryLabelItemViewHolder(view);
        } else if (viewType == R.layout.rce_contactx_organization_department_item) {
            DepartmentItemViewHolder departmentItemViewHolder = new DepartmentItemViewHolder(view);
            // The department and sub-company listeners are inherited fields, so they must be set
            // on the adapter before these rows are created.
            departmentItemViewHolder.setOnOrganizationItemClickListener(onOrganizationItemClickListener);
            viewHolder = departmentItemViewHolder;
        } else if (viewType == R.layout.rce_contactx_sub_company_item) {
            SubCompanyItemViewHolder subCompanyItemViewHolder = new SubCompanyItemViewHolder(view);
            subCompanyItemViewHolder.setOnSubCompanyItemClickListener(onSubCompanyItemClickListener);
            viewHolder = subCompanyItemViewHolder;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // The wrapped value is null for divider rows, a String for category labels, and a member
        // for every other row; each holder type must accept what its row carries.
        holder.update(items.get(position).getItemValue(), currentOrgManagerId);
    }


    @Override
    protected void updateAdapterItems(List<BaseOrgMemberInfo> memberInfos) {
        // Null input leaves the current rows and display untouched.
        if (memberInfos != null) {
            List<BaseOrgMemberInfo> staffList = new ArrayList<>();
            List<BaseOrgMemberInfo> departmentList = new ArrayList<>();
            List<BaseOrgMemberInfo> subCompanyList = new ArrayList<>();
            // The old rows are dropped and the change is signalled before the new rows are built
            // into the same list.
            items.clear();
            notifyDataSetChanged();

            // 分组
            for (BaseOrgMemberInfo memberInfo : memberInfos) {
                // Any type other than the three handled here falls to default and is silently
                // dropped. The same visibility check by member ID applies to all three.
                switch (memberInfo.getType()) {
                    case STAFF: {
                        if (ContactPermFilterUtil.getInstance().isOrgContactVisible(memberInfo.getId())) {
                            staffList.add(memberInfo);
                        }
                    }
                    break;
                    case DEPARTMENT: {
                        if (ContactPermFilterUtil.getInstance().isOrgContactVisible(memberInfo.getId())) {
                            departmentList.add(memberInfo);
                        }
                    }
                    break;
                    case NORMAL_COMPANY: {
                        if (ContactPermFilterUtil.getInstance().isOrgContactVisible(memberInfo.getId())) {
                            subCompanyList.add(memberInfo);
                        }
                    }
                    break;
                    default:
                }
            }

            // 成员数据
            if (!staffList.isEmpty()) {
                // The staff section gets a divider but no category label, unlike the department
                // and sub-company sections.
                ItemWrapper dividerItem = new ItemWrapper(R.layout.rce_item_divider_20, null);
                items.add(dividerItem);

                int size = staffList.size();

                if (size > 1) {
                    int lastIndex = size - 1;
                    for (int i = 0; i < size; i++) {

                        BaseOrgMemberInfo memberInfo = staffList.get(i);

                        // Marks each row's place in its group: first 1, last 2, middle 0. For
                        // example, three staff get 1, 0, 2, and two staff get 1, 2.
                        memberInfo.setBgType(i == 0 ? 1 : i == lastIndex ? 2 : 0);

                        ItemWrapper<BaseOrgMemberInfo> staffItem = new ItemWrapper(R.layout.rce_contactx_staff_item, memberInfo);
                        items.add(staffItem);
                    }
                } else {
                    // The list is known to be non-empty, so this branch handles exactly one staff
                    // member. That lone row gets 3 instead of a first or last mark.
                    BaseOrgMemberInfo memberInfo = staffList.get(0);
                    memberInfo.setBgType(3);
                    ItemWrapper<BaseOrgMemberInfo> staffItem = new ItemWrapper(R.layout.rce_contactx_staff_item, memberInfo);
                    items.add(staffItem);
                }
            }

            // 部门数据
            if (!departmentList.isEmpty()) {
                ItemWrapper dividerItem = new ItemWrapper(R.layout.rce_item_divider_20, null);
                items.add(dividerItem);
                // The department section is built as divider, then the label text, then the rows.
                // Its rows use the same first, middle, last and single marks as the staff rows.
                String groupLabel = mContext.getResources().getString(R.string.rce_group_type);
                ItemWrapper<String> groupLabelItem = new ItemWrapper(R.layout.rce_item_contact_category, groupLabel);
                items.add(groupLabelItem);

                int size = departmentList.size();
                if(size > 1){
                    int lastIndex = size - 1;
                    for (int i = 0; i < size; i++) {

                        BaseOrgMemberInfo memberInfo = departmentList.get(i);

                        memberInfo.setBgType(i == 0 ? 1 :i == lastIndex ? 2 : 0);
                        ItemWrapper<BaseOrgMemberInfo> departmentItem = new ItemWrapper(R.layout.rce_contactx_organization_department_item, memberInfo);
                        items.add(departmentItem);
                    }
                }else{
                    BaseOrgMemberInfo memberInfo = departmentList.get(0);
                    memberInfo.setBgType(3);
                    ItemWrapper<BaseOrgMemberInfo> departmentItem = new ItemWrapper(R.layout.rce_contactx_organization_department_item, memberInfo);
                    items.add(departmentItem);
                }



            }

            // 子公司数据
            if (!subCompanyList.isEmpty()) {
                ItemWrapper dividerItem = new ItemWrapper(R.layout.rce_item_divider_20, null);
                items.add(dividerItem);
                // Same layout as the department section, with the sub-company label and row
                // layout.
                String subCompanyLabel = mContext.getResources().getString(R.string.rce_sub_company);
                ItemWrapper<String> subCompanyCategoryItem = new ItemWrapper(R.layout.rce_item_contact_category, subCompanyLabel);
                items.add(subCompanyCategoryItem);

                int size = subCompanyList.size();
                if(size > 1){
                    int lastIndex = size - 1;
                    for (int i = 0; i < size; i++) {

                        BaseOrgMemberInfo memberInfo = subCompanyList.get(i);

                        memberInfo.setBgType(i == 0 ? 1 :i == lastIndex ? 2 : 0);
                        ItemWrapper<BaseOrgMemberInfo> subCompanyItem = new ItemWrapper(R.layout.rce_contactx_sub_company_item, memberInfo);
                        items.add(subCompanyItem);
                    }
                }else{
                    BaseOrgMemberInfo memberInfo = subCompanyList.get(0);
                    memberInfo.setBgType(3);
                    ItemWrapper<BaseOrgMemberInfo> subCompanyItem = new ItemWrapper(R.layout.rce_contactx_sub_company_item, memberInfo);
                    items.add(subCompanyItem);
                }


            }
        }
    }

    /**
     * Passes null for the portrait; it only serves to find and refresh the row.
     */
    public void updateStaffAlias(String userId, String alias) {
        updateStaffDisplayInfo(userId, alias, null);
    }

    /**
     * Passes null for the alias; only the user ID matters for the lookup.
     */
    public void updateStaffPortrait(String userId, String portraitUri) {
        updateStaffDisplayInfo(userId, null, portraitUri);
    }

    /**
     * Neither the alias nor the portrait is stored here. The method finds the first staff row
     * whose member ID equals userId and asks the list to re-bind that position.
     */
    private void updateStaffDisplayInfo(String userId, String alias, String portraitUri) {
        // An empty or null row list makes this a no-op.
        if (items != null && items.size() >= 1) {
            for (int i = 0; i < items.size(); i++) {
                ItemWrapper item = items.get(i);
                if (item.getViewType() == R.layout.rce_contactx_staff_item) {
                    BaseOrgMemberInfo staffInfo = (BaseOrgMemberInfo) item.getItemValue();
                    // The member's ID must be non-null. A null userId never matches, and the
                    // search stops at the first match.
                    if (staffInfo.getId().equals(userId)) {
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }
}
