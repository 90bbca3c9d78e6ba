/*
 * Holds the flat row list behind a contacts home screen and rebuilds it from company and
 * department data, while subclasses create and bind the view holders. setData first calls reset,
 * which clears both lists and re-adds whatever init returns. It then appends a company header row,
 * a whole-organization row, one row per department membership and, when the count is positive, an
 * other-companies row. The organization and department rows are also kept in
 * contactDepartItemInfos so a subclass can remove and reinsert them as a group.
 */
package cn.rongcloud.contactx.portal.newui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.portal.ContactDepartItemInfo;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.CompanyType;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactNewAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    protected Context context;
    protected boolean enablePick;
    private boolean showMyGroupItem;
    /**
     * Rows in display order; each row's view type is the layout resource id it was wrapped with.
     */
    protected List<ItemWrapper> items;
    /**
     * The organization row and each department row, in display order; every entry is also in
     * items, and the list survives while a subclass hides those rows.
     */
    protected List<ItemWrapper> contactDepartItemInfos;

    public BaseContactNewAdapter(Fragment fragment, boolean enablePick, boolean showMyGroupItem) {
        items = new ArrayList<>();
        contactDepartItemInfos = new ArrayList<>();
        this.context = fragment.getActivity();
        this.enablePick = enablePick;
        this.showMyGroupItem = showMyGroupItem;
    }

    /**
     * Hook for rows placed before the company header; reset treats the default null as no rows.
     */
    protected List<ItemWrapper> init() {
        return null;
    }

    public void addItem(ItemWrapper itemWrapper) {
        items.add(itemWrapper);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Because the view type is a layout id, onCreateViewHolder can compare it directly with
        // R.layout values.
        return items.get(position).getViewType();
    }

    public void reset() {
        items.clear();
        contactDepartItemInfos.clear();
        List<ItemWrapper> initItems = init();
        if (initItems != null) {
            items.addAll(initItems);
        }
    }

    public void setData(CompanyInfo company, List<OrganizationMemberInfo> organizations, List<StaffInfo> starStaffs, int companyCount) {
        reset();
        ItemWrapper companyCategoryItem = new ItemWrapper<>(R.layout.rce_contactx_contact_company_category_item, company);
        items.add(companyCategoryItem);

        // The first department-style row points at the company id itself and uses a fixed
        // localized label.
        ContactDepartItemInfo contactDepartItemInfo = new ContactDepartItemInfo(company.getId(), context.getString(R.string.rce_company_organization));
        ItemWrapper organizationItem = new ItemWrapper<>(R.layout.rce_contactx_contact_depart_item, contactDepartItemInfo);
        items.add(organizationItem);
        contactDepartItemInfos.add(organizationItem);
        for (OrganizationMemberInfo organizationMemberInfo : organizations) {
            List<OrganizationPathInfo> paths = organizationMemberInfo.getPath();
            int size = paths.size();
            //部门，取最小成员的
            OrganizationPathInfo path = paths.get(size - 1);
            ContactDepartItemInfo departItemInfo = null;
            // With exactly one membership, the row gets a generic my-department label instead of
            // the unit's own name.
            if (organizations.size() == 1) {
                departItemInfo = new ContactDepartItemInfo(path.getId(), context.getString(R.string.rce_contact_my_department));
            } else {
                if (company.getCompanyType() != CompanyType.INDEPENDENT) {
                    String departName = path.getName();
                    // For a non-independent company, a path longer than two whose second entry is
                    // a normal company gets that company's name as a prefix; for example, a
                    // three-entry path with second entry "A" and last entry "Sales" yields "A -
                    // Sales".
                    if (size > 2 && paths.get(1).getType() == OrganizationType.NORMAL_COMPANY) {
                        departName = new StringBuilder(paths.get(1).getName()).append(" - ").append(path.getName()).toString();
                    }
                    departItemInfo = new ContactDepartItemInfo(path.getId(), departName);
                } else {
                    departItemInfo = new ContactDepartItemInfo(path.getId(), path.getName());
                }
            }
            ItemWrapper departItem = new ItemWrapper<>(R.layout.rce_contactx_contact_depart_item, departItemInfo);
            items.add(departItem);
            contactDepartItemInfos.add(departItem);
        }
        // Only a positive count adds this row; its text is the localized string with the count
        // filled in.
        if (companyCount > 0) {
            ItemWrapper otherCompany = new ItemWrapper<>(R.layout.rce_contactx_contact_other_company, context.getString(R.string.other_companies, companyCount));
            items.add(otherCompany);
        }
        // A full refresh is used because the whole list was rebuilt.
        notifyDataSetChanged();
    }

    @Override
    public abstract BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position);
}
