/*
 * Backs a contacts home list with one flat list of ItemWrapper rows, each carrying its own view
 * type. setData rebuilds the list in display order and then notifies the RecyclerView: a company
 * header, a company-wide organization row, one row per department membership, an optional
 * other-companies row, then the friend and optional group rows. Subclasses supply view holder
 * creation and binding, and may seed leading rows through init. Department rows are also kept in a
 * second list next to the main one.
 */
package cn.rongcloud.contactx.portal;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.rcelib.FeatureConfigManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {
    protected Context context;
    /**
     * Rows in display order; position in this list is the adapter position used by getItemViewType
     * and binding.
     */
    protected List<ItemWrapper> items = new ArrayList<>();
    /**
     * Holds the same department ItemWrapper objects that are in items, so changes to them show in
     * both lists.
     */
    protected List<ItemWrapper> contactDepartItemInfos = new ArrayList<>();
    protected List<ItemWrapper> starContacts = new ArrayList<>();
    protected boolean isShowWaterMark;
    protected boolean enablePick;
    private boolean showMyGroupItem;

    public BaseContactAdapter(Fragment fragment, boolean enableCheck,
                              boolean showMyGroupItem) {
        this.context = fragment.getActivity();
        this.enablePick = enableCheck;
        this.showMyGroupItem = showMyGroupItem;
        // Read once at construction, so a later change of the watermark feature is not seen by an
        // existing adapter.
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    /**
     * Appends without notifying; the caller must call a notify method before the list shows the
     * new row.
     */
    public void addItem(ItemWrapper itemWrapper) {
        items.add(itemWrapper);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public abstract BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position);

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Clears every list, then seeds items with init()'s rows; it does not notify, so callers
     * notify once they finish adding rows.
     */
    public void reset() {
        items.clear();
        contactDepartItemInfos.clear();
        starContacts.clear();
        List<ItemWrapper> initList=init();
        if(initList!=null){
            items.addAll(initList);
        }
    }

    /**
     * Hook for leading rows; returning null, as here, means reset leaves items empty.
     */
    protected List<ItemWrapper> init(){
        return null;
    }

    public void setData(CompanyInfo companyInfo, List<OrganizationMemberInfo> organizationMemberInfos,
                        List<StaffInfo> starContacts, int otherCompanyCount) {
        // Resetting first keeps repeated setData calls from stacking duplicate rows.
        reset();
        ItemWrapper<CompanyInfo> itemWrapper = new ItemWrapper<>(R.layout.rce_contactx_contact_company_category_item, companyInfo);
        items.add(itemWrapper);
        // The company-wide organization row uses the company id, not a department id.
        ContactDepartItemInfo contactDepartItemInfo = new ContactDepartItemInfo(companyInfo.getId(), context.getString(R.string.rce_company_organization));
        ItemWrapper contactDepartItemWrapper = new ItemWrapper(R.layout.rce_contactx_contact_depart_item, contactDepartItemInfo);
        items.add(contactDepartItemWrapper);
        contactDepartItemInfos.add(contactDepartItemWrapper);

        for (OrganizationMemberInfo organizationMemberInfo : organizationMemberInfos) {
            // Each path must be non-empty, since its last element is taken as the member's own
            // department.
            List<OrganizationPathInfo> pathList = organizationMemberInfo.getPath();
            int pathLength = pathList.size();
            OrganizationPathInfo organizationPathInfo = pathList.get(pathLength - 1);
            ContactDepartItemInfo departItemInfo;
            // A single membership always gets the generic my-department label, whatever the
            // company type.
            if (organizationMemberInfos.size() == 1) {
                departItemInfo = new ContactDepartItemInfo(organizationPathInfo.getId(), context.getString(R.string.rce_contact_my_department));
            } else if (companyInfo.getCompanyType() != CompanyType.INDEPENDENT) {
                String name = organizationPathInfo.getName();
                // Example: path [root, subsidiary of type NORMAL_COMPANY, sales] has length 3,
                // giving "subsidiary - sales"; a path of length 2 keeps just "sales".
                if (pathLength > 2 && pathList.get(1).getType() == OrganizationType.NORMAL_COMPANY) {
                    name = new StringBuilder(pathList.get(1).getName())
                            .append(" - ")
                            .append(organizationPathInfo.getName())
                            .toString();
                }
                departItemInfo = new ContactDepartItemInfo(organizationPathInfo.getId(), name);
            } else {
                // An INDEPENDENT company with several memberships shows bare department names,
                // never prefixed with a subsidiary.
                departItemInfo = new ContactDepartItemInfo(organizationPathInfo.getId(), organizationPathInfo.getName());
            }
            ItemWrapper departItemWrapper = new ItemWrapper(R.layout.rce_contactx_contact_depart_item, departItemInfo);
            items.add(departItemWrapper);
            contactDepartItemInfos.add(departItemWrapper);
        }

        // A count of zero or less adds no other-companies row.
        if (otherCompanyCount > 0) {
            items.add(new ItemWrapper(R.layout.rce_contactx_contact_other_company, context.getString(R.string.other_companies, otherCompanyCount)));
        }
        // The base setOtherData appends only the fixed friend and group rows and does not read the
        // star contact list.
        setOtherData(starContacts);
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, so a caller that wants a fresh list calls reset first, as
     * setData and the visitor load do.
     */
    public void setOtherData(List<StaffInfo> starContacts) {
        ItemWrapper ItemWrapper = new ItemWrapper(R.layout.rce_contactx_contact_my_friend,null);
        items.add(ItemWrapper);
        if(showMyGroupItem){
            ItemWrapper ItemWrapper1 = new ItemWrapper(R.layout.rce_contactx_contact_my_group,null);
            items.add(ItemWrapper1);
        }
        notifyDataSetChanged();
    }
}
