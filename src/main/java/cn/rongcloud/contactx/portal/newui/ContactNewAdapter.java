/*
 * Concrete adapter for the contacts home list. It creates one view holder per layout-id view type
 * and binds the company header, department and other-company rows. Click listeners stored here are
 * handed to each holder when it is created, so they must be set before the list first creates its
 * holders. expandCompany hides or restores the department rows under the company header using the
 * group kept in contactDepartItemInfos, and the header is bound with the current
 * organizationExpanded flag.
 */
package cn.rongcloud.contactx.portal.newui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.portal.ContactDepartItemInfo;
import cn.rongcloud.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.ContactBaseItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.OrganizationItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.OtherCompanyItemViewHolder;

import io.rong.imkit.model.CompanyInfo;

import java.util.Iterator;

public class ContactNewAdapter extends BaseContactNewAdapter {
    private OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    private OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;


    /**
     * Whether department rows currently follow the header; it starts true, matching the rows that
     * setData adds.
     */
    private boolean organizationExpanded = true;

    public ContactNewAdapter(Fragment fragment, boolean showMyGroupItem) {
        // Picking is always off here, which leaves expandCompany free to act.
        super(fragment, false, showMyGroupItem);
    }

    @NonNull
    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ContactBaseItemViewHolder holder;
        // View types are layout ids, so each branch inflates the layout equal to its own type; any
        // other type throws.
        if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_company_category_item, parent, false);
            holder = new CompanyCategoryItemViewHolder(view, true);
            ((CompanyCategoryItemViewHolder) holder).setOnCompanyCategoryItemClickListener(onCompanyCategoryItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
            holder = new OrganizationItemViewHolder(view);
            ((OrganizationItemViewHolder) holder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_other_company) {
            view = inflater.inflate(R.layout.rce_contactx_contact_other_company, parent, false);
            holder = new OtherCompanyItemViewHolder(view);
            ((OtherCompanyItemViewHolder) holder).setOnOtherCompanyItemClickListener(onOtherCompanyItemClickListener);
        } else {
            throw new IllegalStateException("unknown view type");
        }
        // Each holder created above, unless it is a DividerItemViewHolder, gets the transparent
        // hover selector as its background.
        if (!((Object) holder instanceof DividerItemViewHolder)) {
            Drawable drawableHover = context.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent);
            holder.itemView.setBackground(drawableHover);
        }
        return holder;
    }

    /**
     * Shows or hides the department rows beneath the company header. It does nothing when picking
     * is on, when the state is unchanged, or when no such rows exist. Expanding puts the saved
     * rows back at positions 1 to n; for example, the organization row plus two departments return
     * to positions 1, 2 and 3. Collapsing removes every row whose value is a
     * ContactDepartItemInfo. Position 0 is refreshed in both cases so the header rebinds with the
     * new flag.
     */
    public void expandCompany(boolean expanded) {
        if (!enablePick) {
            if (organizationExpanded != expanded) {
                if (!contactDepartItemInfos.isEmpty()) {
                    organizationExpanded = expanded;
                    if (expanded) {
                        for (int i = 0; i < contactDepartItemInfos.size(); i++) {
                            // Inserting at i + 1 relies on the company header sitting at position
                            // 0, that is, on init adding no rows before it.
                            items.add(i + 1, contactDepartItemInfos.get(i));
                        }
                        notifyItemChanged(0);
                        notifyItemRangeInserted(1, contactDepartItemInfos.size());
                    } else {
                        Iterator<ItemWrapper> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            ItemWrapper wrapper = iterator.next();
                            // Rows are matched by value type, so the other-companies row and the
                            // header stay in place.
                            if (wrapper.getItemValue() instanceof ContactDepartItemInfo) {
                                iterator.remove();
                            }
                        }
                        notifyItemChanged(0);
                        // The removed range starts at 1 with the group's size, which matches
                        // because the department rows sit directly after the header.
                        notifyItemRangeRemoved(1, contactDepartItemInfos.size());
                    }
                }
            }

        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        ItemWrapper itemWrapper = items.get(position);
        if (holder instanceof CompanyCategoryItemViewHolder) {
            ((CompanyCategoryItemViewHolder) holder).update((CompanyInfo) itemWrapper.getItemValue(), organizationExpanded);
        } else if (holder instanceof OrganizationItemViewHolder) {
            if (position < getItemCount()) {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) itemWrapper.getItemValue(), false);
            } else {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) itemWrapper.getItemValue(), true);
            }
        } else {
            // Other-company rows are bound with their value, the formatted count string, and an
            // empty second argument.
            holder.update(itemWrapper.getItemValue(), "");
        }
    }

    /**
     * Listeners are read only in onCreateViewHolder, so holders created before a setter call keep
     * the listener they were given.
     */
    public void setOnCompanyCategoryItemClickListener(OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener) {
        this.onCompanyCategoryItemClickListener = onCompanyCategoryItemClickListener;
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public void setOnOtherCompanyItemClickListener(OnOtherCompanyItemClickListener onOtherCompanyItemClickListener) {
        this.onOtherCompanyItemClickListener = onOtherCompanyItemClickListener;
    }
}
