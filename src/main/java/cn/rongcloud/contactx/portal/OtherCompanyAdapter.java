/*
 * Turns root companies into one flat RecyclerView list. Each company contributes a header row, a
 * company-organization row, one row per department whose path starts at that company, and a
 * divider. setData builds these rows and records each company's rows between header and divider in
 * companyDepartMap. expandCompany uses those cached rows to insert or remove exactly that range
 * under the header. In pick mode expanding and collapsing is disabled.
 */
package cn.rongcloud.contactx.portal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.OrganizationItemViewHolder;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.OrganizationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherCompanyAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    /**
     * Flat display list in order: header, organization and department rows, then divider, repeated
     * for each company.
     */
    protected List<ItemWrapper> items = new ArrayList<>();
    /**
     * Maps a company id to the rows between its header and divider; the header and divider are not
     * included. The size of this list is the range that is inserted or removed.
     */
    private Map<String, List<ItemWrapper>> companyDepartMap = new HashMap<>();
    /**
     * Current expand flag per company id, passed to the header row when it binds.
     */
    private Map<String, Boolean> companyExpandStatusMap = new HashMap<>();
    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    private OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;
    protected Fragment fragment;
    protected boolean enablePick;
    /**
     * Read once at construction, so a later change to the feature is not picked up by this
     * adapter.
     */
    protected boolean isShowWaterMark;

    public OtherCompanyAdapter(Fragment fragment, boolean enablePick) {
        this.fragment = fragment;
        this.enablePick = enablePick;
        // Read once here; onCreateViewHolder uses it to choose each row's background.
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(
                FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    public void setOnOrganizationItemClickListener(
            OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public void setOnCompanyCategoryItemClickListener(
            OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener) {
        this.onCompanyCategoryItemClickListener = onCompanyCategoryItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the header for companyId, then inserts or removes its cached rows directly below it.
     * Each branch searches for the header separately before changing the list.
     */
    void expandCompany(String companyId, boolean isExpand) {
        // Pick mode never changes the list; onCreateViewHolder also passes !enablePick to the
        // header holders.
        if (enablePick) {
            return;
        }
        int position = -1;
        List<ItemWrapper> itemWrappers;
        if (isExpand) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getItemValue() instanceof CompanyInfo && companyId.equals(
                        ((CompanyInfo) items.get(i).getItemValue()).getId())) {
                    position = i;
                    break;
                }
            }
            itemWrappers = companyDepartMap.get(companyId);
            // Inserting backwards at position + 1 keeps the cached order: for a header at 3 and
            // rows [Org, D1], D1 goes in at 4 and then Org at 4, which gives Org at 4 and D1 at 5.
            for (int i = itemWrappers.size() - 1; i >= 0; i--) {
                items.add(position + 1, itemWrappers.get(i));
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getItemValue() instanceof CompanyInfo && companyId.equals(
                        ((CompanyInfo) items.get(i).getItemValue()).getId())) {
                    position = i;
                    break;
                }
            }
            itemWrappers = companyDepartMap.get(companyId);
            // Removes the same count that expanding inserts: for a header at 3 with 2 cached rows,
            // indexes 4 and 5 are cleared and the divider moves up to 4.
            items.subList(position + 1, itemWrappers.size() + position + 1).clear();
        }
        // Recorded before notifying so the header rebinds with the new flag.
        companyExpandStatusMap.put(companyId, isExpand);
        // Rebinds the header itself, then reports the row range change so RecyclerView can animate
        // it.
        notifyItemChanged(position);
        if (isExpand) {
            notifyItemRangeInserted(position + 1, itemWrappers.size());
        } else {
            notifyItemRangeRemoved(position + 1, itemWrappers.size());
        }
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseItemViewHolder viewHolder = null;
        // View types are layout resource ids taken from ItemWrapper.getViewType, so every id used
        // in setData needs a matching branch here.
        if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_company_category_item,
                                             parent, false);
            // Click listeners are attached when holders are created, so the setters must be called
            // before the list first lays out.
            viewHolder = new CompanyCategoryItemViewHolder(itemView, !enablePick);
            ((CompanyCategoryItemViewHolder) viewHolder).setOnCompanyCategoryItemClickListener(
                    onCompanyCategoryItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent,
                                             false);
            viewHolder = new OrganizationItemViewHolder(itemView);
            ((OrganizationItemViewHolder) viewHolder).setOnOrganizationItemClickListener(
                    onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_item_divider_20) {
            View itemView = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
            viewHolder = new DividerItemViewHolder(itemView);
        } else {
            // Any other view type throws, so wrappers may only use the three layouts handled
            // above.
            throw new IllegalStateException("unknown view type");
        }
        // With the watermark feature on, every row except dividers gets the transparent hover
        // selector as its background.
        if (isShowWaterMark && !(viewHolder instanceof DividerItemViewHolder)) {
            viewHolder.itemView.setBackground(
                    fragment.getActivity().getResources().getDrawable(
                            R.drawable.rce_selector_item_hover_transparent));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        ItemWrapper itemWrapper = items.get(position);
        if (holder instanceof CompanyCategoryItemViewHolder) {
            // The header's value is always the CompanyInfo stored for it in setData.
            CompanyInfo companyInfo = (CompanyInfo) itemWrapper.getItemValue();
            ((CompanyCategoryItemViewHolder) holder).update(((CompanyInfo) itemWrapper.getItemValue()),
                                                            companyExpandStatusMap.get(
                                                                    companyInfo.getId()));
        } else if (holder instanceof OrganizationItemViewHolder) {
            // The flag is true for the last department row in a run, meaning the next row has
            // another type or there is no next row. For [Org, D1, divider], Org gets false and D1
            // gets true.
            if (position < getItemCount() - 1 && getItemViewType(position) == getItemViewType(
                    position + 1)) {
                ((OrganizationItemViewHolder) holder).update(
                        (ContactDepartItemInfo) itemWrapper.getItemValue(), false);
            } else {
                ((OrganizationItemViewHolder) holder).update(
                        (ContactDepartItemInfo) itemWrapper.getItemValue(), true);
            }
        } else {
            // Only dividers reach this branch; their value is null and the second argument is an
            // empty string.
            holder.update(itemWrapper.getItemValue(), "");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Appends to items without clearing them, then refreshes the whole list once at the end.
     */
    public void setData(List<CompanyInfo> companyInfos) {
        // The current user's organization entries are read from the local database once and reused
        // for every company.
        List<OrganizationMemberInfo> organizationMemberInfos = OrganizationTask.getInstance()
                .getAllOrganizationInfoFromDb(CacheTask.getInstance().getUserId(), false);
        for (CompanyInfo companyInfo : companyInfos) {
            List<ItemWrapper> itemWrappers = new ArrayList<>();
            ItemWrapper companyItemWrapper = new ItemWrapper<>(
                    R.layout.rce_contactx_contact_company_category_item, companyInfo);
            items.add(companyItemWrapper);
            // The first row under each header carries the company's own id with the
            // company-organization label.
            ContactDepartItemInfo companyOrganizationInfo = new ContactDepartItemInfo(companyInfo.getId(),
                                                                                      fragment.getString(
                                                                                              R.string.rce_company_organization));
            ItemWrapper allNodeItemWrapper = new ItemWrapper<>(R.layout.rce_contactx_contact_depart_item,
                                                               companyOrganizationInfo);
            itemWrappers.add(allNodeItemWrapper);
            items.add(allNodeItemWrapper);

            List<OrganizationMemberInfo> departments = new ArrayList<>();
            for (OrganizationMemberInfo organizationMemberInfo : organizationMemberInfos) {
                // A department belongs to a company only when the root of its path is that
                // company.
                if (isInCompany(organizationMemberInfo.getPath(), companyInfo)) {
                    departments.add(organizationMemberInfo);
                }
            }
            for (OrganizationMemberInfo departInfo : departments) {
                ItemWrapper departItemWrapper;
                ContactDepartItemInfo contactDepartItemInfo;
                List<OrganizationPathInfo> path = departInfo.getPath();
                // The department's own id and name are taken from the last element of its path.
                OrganizationPathInfo organizationPathInfo = path.get(path.size() - 1);
                // When the company holds just one of the user's departments, it is labeled with
                // the my-department string.
                if (departments.size() == 1) {
                    contactDepartItemInfo = new ContactDepartItemInfo(organizationPathInfo.getId(),
                                                                      fragment.getString(
                                                                              R.string.rce_contact_my_department));
                } else {
                    if (companyInfo.getCompanyType() != CompanyType.INDEPENDENT) {
                        String fullName;
                        // For companies that are not INDEPENDENT, the second path level is used as
                        // a prefix when it is a normal company. A path like [Group, SubCo, Sales]
                        // gives "SubCo - Sales", while [Group, Sales] gives just "Sales".
                        if (path.size() > 2 && path.get(1).getType() == OrganizationType.NORMAL_COMPANY) {
                            fullName = new StringBuilder(path.get(1).getName()).append(" - ").append(
                                    organizationPathInfo.getName()).toString();
                        } else {
                            fullName = organizationPathInfo.getName();
                        }
                        contactDepartItemInfo = new ContactDepartItemInfo(organizationPathInfo.getId(), fullName);
                    } else {
                        contactDepartItemInfo = new ContactDepartItemInfo(organizationPathInfo.getId(),
                                                                          organizationPathInfo.getName());
                    }
                }
                departItemWrapper = new ItemWrapper<>(R.layout.rce_contactx_contact_depart_item,
                                                      contactDepartItemInfo);
                items.add(departItemWrapper);
                itemWrappers.add(departItemWrapper);
            }
            companyDepartMap.put(companyInfo.getId(), itemWrappers);
            // Every company starts expanded, which matches the rows just added under it.
            companyExpandStatusMap.put(companyInfo.getId(), true);
            // The divider is added after the map entry is stored, so collapsing leaves it in
            // place.
            ItemWrapper dividerItemWrapper = new ItemWrapper<>(R.layout.rce_item_divider_20, null);
            items.add(dividerItemWrapper);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns false for a null or empty path, and also when the path's first id differs from the
     * company id.
     */
    private boolean isInCompany(List<OrganizationPathInfo> paths, CompanyInfo companyInfo) {
        if (paths == null || paths.size() <= 0 || !paths.get(0).getId().equals(companyInfo.getId())) {
            return false;
        }
        return true;
    }

}
