/*
 * Builds the main page of the multi-select picker from wrapped items whose view type is a layout
 * resource id. The rows are company headers, departments, other companies, friends, groups,
 * star-contact headers, checkable star contacts and dividers. Each click listener is handed to its
 * holder when the holder is created, so every setter must be called before the RecyclerView starts
 * creating rows. Binding dispatches on the holder class. Star contacts get their check state from
 * the PickManager singleton, departments learn whether they end a run, and any other row gets the
 * generic update with an empty string.
 */
package cn.rongcloud.picker.portal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.portal.BaseContactAdapter;
import cn.rongcloud.contactx.portal.ContactDepartItemInfo;
import cn.rongcloud.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.contactx.portal.OnMyGroupItemClickListener;
import cn.rongcloud.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.MyFriendItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.MyGroupItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.OrganizationItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.OtherCompanyItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.StarContactCategoryItemViewHolder;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.PickManager;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;

public class ContactMultiPickAdapter extends BaseContactAdapter {

    /**
     * Given to each checkable star-contact holder; its onCheckStaff receives the user id, the
     * wanted check state and the adapter position.
     */
    private OnCheckStaffItemListener checkStaffListener;

    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    private OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;
    private OnMyFriendItemClickListener onMyFriendItemClickListener;
    private OnMyGroupItemClickListener onMyGroupItemClickListener;

    /**
     * Both constructors pass true as the second base argument; the third is the forward-select
     * flag, which is false here.
     */
    public ContactMultiPickAdapter(Fragment fragment) {
        super(fragment, true, false);
    }

    public ContactMultiPickAdapter(Fragment fragment, boolean isForwardSelect) {
        super(fragment, true, isForwardSelect);
    }

    public void setCheckStaffListener(OnCheckStaffItemListener checkStaffListener) {
        this.checkStaffListener = checkStaffListener;
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener listener) {
        this.onOrganizationItemClickListener = listener;
    }

    public void setOnOtherCompanyItemClickListener(OnOtherCompanyItemClickListener listener) {
        this.onOtherCompanyItemClickListener = listener;
    }

    public void setOnMyFriendItemClickListener(OnMyFriendItemClickListener listener) {
        this.onMyFriendItemClickListener = listener;
    }

    public void setOnMyGroupItemClickListener(OnMyGroupItemClickListener onMyGroupItemClickListener) {
        this.onMyGroupItemClickListener = onMyGroupItemClickListener;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        BaseItemViewHolder holder;
        // Each branch compares against a layout id because an item's view type is the layout to
        // inflate; any type not listed throws IllegalStateException.
        if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_company_category_item, parent, false);
            holder = new CompanyCategoryItemViewHolder(view, false);
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
            holder = new OrganizationItemViewHolder(view);
            ((OrganizationItemViewHolder) holder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_other_company) {
            view = inflater.inflate(R.layout.rce_contactx_contact_other_company, parent, false);
            holder = new OtherCompanyItemViewHolder(view);
            ((OtherCompanyItemViewHolder) holder).setOnOtherCompanyItemClickListener(onOtherCompanyItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_friend) {
            view = inflater.inflate(R.layout.rce_contactx_contact_my_friend, parent, false);
            // When hidden, the friends row is still created and bound and keeps its position; only
            // its visibility changes.
            if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_FRIEND)) {
                //未开启好友功能时隐藏好友入口
                view.setVisibility(View.GONE);
            }
            holder = new MyFriendItemViewHolder(view);
            ((MyFriendItemViewHolder) holder).setOnMyFriendItemClickListener(onMyFriendItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_group) {
            view = inflater.inflate(R.layout.rce_contactx_contact_my_group, parent, false);
            holder = new MyGroupItemViewHolder(view);
            ((MyGroupItemViewHolder) holder).setOnMyGroupItemClickListener(onMyGroupItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_star_contact_category_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_star_contact_category_item, parent, false);
            holder = new StarContactCategoryItemViewHolder(view, false);
        } else if (viewType == R.layout.rce_contactx_contact_check_star_staff_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_check_star_staff_item, parent, false);
            holder = new CheckableStarContactItemViewHolder(view);
            ((CheckableStarContactItemViewHolder) holder).setCheckStaffListener(checkStaffListener);
        } else if (viewType == R.layout.rce_item_divider_20) {
            view = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
            holder = new DividerItemViewHolder(view);
        } else {
            throw new IllegalStateException("unknown view type");
        }

        // Dividers keep their own background; every other row gets the transparent hover selector
        // when the watermark is shown.
        if (isShowWaterMark) {
            if (!(holder instanceof DividerItemViewHolder)) {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        ItemWrapper itemWrapper = items.get(position);
        // instanceof checks pick the holder-specific update signature; any holder not matched
        // falls through to the generic update at the end.
        if (holder instanceof CompanyCategoryItemViewHolder) {
            ((CompanyCategoryItemViewHolder) holder).update((CompanyInfo) itemWrapper.getItemValue(), true);
        }  else if (holder instanceof CheckableStarContactItemViewHolder) {
            // The value must be a non-null StaffInfo, because its user id is read right away to
            // look up the check state.
            StaffInfo staffInfo = (StaffInfo) itemWrapper.getItemValue();
            ((CheckableStarContactItemViewHolder)holder).update((StaffInfo) itemWrapper.getItemValue(),
                                                                PickManager.getInstance().getStaffCheckStatus(staffInfo.getUserId()),
                                                                "");
        } else if (holder instanceof OrganizationItemViewHolder) {
            // The flag is true when the next row has a different view type, meaning this
            // department ends its run; for example, departments at positions 3 and 4 followed by a
            // divider at 5 get false and true.
            if (position >= getItemCount() || getItemViewType(position) != getItemViewType(position + 1)) {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) itemWrapper.getItemValue(), true);
            } else {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) itemWrapper.getItemValue(), false);
            }
        } else {
            // The remaining holders, such as other-company, friend, group, star-header and divider
            // rows, take the item value and an empty string.
            holder.update(itemWrapper.getItemValue(), "");
        }
    }
}
