/*
 * Drives the portal contact list as a RecyclerView adapter over the base class's flat items list,
 * where each view type is a layout resource id. onCreateViewHolder maps each type to a holder and
 * hands it the listener stored at that moment. onBindViewHolder then feeds each holder its wrapped
 * value plus the current expansion flags. expandCompany and expandStarContact splice department
 * rows and star-contact rows in and out of items and send matching change notices, so the header
 * rows redraw their expand state. These methods expect the company header at index 0 with
 * departments right after it, and the star-contact header with its contacts at the very end.
 */
package cn.rongcloud.contactx.portal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.MyFriendItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.MyGroupItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.OrganizationItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.OtherCompanyItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.StarContactCategoryItemViewHolder;
import cn.rongcloud.contactx.portal.viewHolder.StarContactItemViewHolder;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.StaffInfo;

import java.util.Iterator;

public class ContactAdapter extends BaseContactAdapter {
  private OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;
  private OnOrganizationItemClickListener onOrganizationItemClickListener;
  private OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;
  private OnMyFriendItemClickListener onMyFriendItemClickListener;
  private OnMyGroupItemClickListener onMyGroupItemClickListener;
  private OnStarContactCategoryItemClickListener onStarContactCategoryItemClickListener;
  private OnStaffItemClickListener onStaffItemClickListener;
  private OnStaffItemLongClickListener onStaffItemLongClickListener;
  private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
  /**
   * Both flags start true, so departments and star contacts begin shown; they change only through
   * the expand methods below, and onBindViewHolder reads them to draw each header's state.
   */
  private boolean organizationExpanded = true;
  private boolean starContactExpanded = true;

  /**
   * The second base-constructor argument is fixed to false here, while isShowMyGroupItem is passed
   * straight through.
   */
  public ContactAdapter(Fragment fragment, boolean isShowMyGroupItem) {
    super(fragment, false, isShowMyGroupItem);
  }

  @Override
  public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    BaseItemViewHolder viewHolder;
    // View types are layout ids, so each branch inflates exactly the layout it compared against.
    // The listener fields are read at this point, so a setter called after a holder exists does
    // not reach that holder.
    if (viewType == R.layout.rce_contactx_contact_company_category_item) {
      View view =
          inflater.inflate(R.layout.rce_contactx_contact_company_category_item, parent, false);
      CompanyCategoryItemViewHolder companyCategoryItemViewHolder =
          new CompanyCategoryItemViewHolder(view, true);
      viewHolder = companyCategoryItemViewHolder;
      companyCategoryItemViewHolder.setOnCompanyCategoryItemClickListener(
          onCompanyCategoryItemClickListener);
    } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
      View view = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
      OrganizationItemViewHolder organizationItemViewHolder =
          new OrganizationItemViewHolder(view);
      viewHolder = organizationItemViewHolder;
      organizationItemViewHolder.setOnOrganizationItemClickListener(onOrganizationItemClickListener);
    } else if (viewType == R.layout.rce_contactx_contact_other_company) {
      View view = inflater.inflate(R.layout.rce_contactx_contact_other_company, parent, false);
      OtherCompanyItemViewHolder otherCompanyItemViewHolder =
          new OtherCompanyItemViewHolder(view);
      viewHolder = otherCompanyItemViewHolder;
      otherCompanyItemViewHolder.setOnOtherCompanyItemClickListener(onOtherCompanyItemClickListener);
    } else if (viewType == R.layout.rce_contactx_contact_my_friend) {
      View view = inflater.inflate(R.layout.rce_contactx_contact_my_friend, parent, false);
      MyFriendItemViewHolder myFrienditemViewHolder = new MyFriendItemViewHolder(view);
      viewHolder = myFrienditemViewHolder;
      myFrienditemViewHolder.setOnMyFriendItemClickListener(onMyFriendItemClickListener);
    } else if (viewType == R.layout.rce_contactx_contact_my_group) {
      View view = inflater.inflate(R.layout.rce_contactx_contact_my_group, parent, false);
      MyGroupItemViewHolder myGroupItemViewHolder = new MyGroupItemViewHolder(view);
      viewHolder = myGroupItemViewHolder;
      myGroupItemViewHolder.setOnMyGroupItemClickListener(onMyGroupItemClickListener);
    } else if (viewType == R.layout.rce_contactx_contact_star_contact_category_item) {
      View view =
          inflater.inflate(R.layout.rce_contactx_contact_star_contact_category_item, parent, false);
      StarContactCategoryItemViewHolder starContactCategoryItemViewHolder =
          new StarContactCategoryItemViewHolder(view, true);
      viewHolder = starContactCategoryItemViewHolder;
      starContactCategoryItemViewHolder.setOnStarContactCategoryItemClickListener(
          onStarContactCategoryItemClickListener);
    } else if (viewType == R.layout.rce_contactx_contact_star_staff_item) {
      View view = inflater.inflate(R.layout.rce_contactx_contact_star_staff_item, parent, false);
      StarContactItemViewHolder starContactItemViewHolder =
          new StarContactItemViewHolder(view);
      viewHolder = starContactItemViewHolder;
      starContactItemViewHolder.setClickListener(onStaffItemClickListener);
      starContactItemViewHolder.setOnStarContactItemLongClickListener(onStarContactItemLongClickListener);
    } else if (viewType == R.layout.rce_item_divider_20) {
      View view = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
      viewHolder = new DividerItemViewHolder(view);
    } else {
      // Any view type other than the eight layouts above throws, so a new row kind needs its own
      // branch here.
      throw new IllegalStateException("unknown view type");
    }
    // With the watermark on, every row except the divider gets a transparent hover selector
    // background; dividers keep the background from their own layout.
    if (isShowWaterMark && !(viewHolder instanceof DividerItemViewHolder)) {
      viewHolder.itemView.setBackground(
          context
              .getResources()
              .getDrawable(R.drawable.rce_selector_item_hover_transparent));
    }
    return viewHolder;
  }

  public void expandCompany(boolean expand) {
    // In pick mode the call is ignored and the list is left as it is.
    if (enablePick) {
      return;
    }

    // Nothing happens when the state already matches or there are no departments; in the empty
    // case organizationExpanded is not updated either, so the header keeps its old state.
    if (expand != organizationExpanded) {
      if (!contactDepartItemInfos.isEmpty()) {
        ItemWrapper itemWrapper;
        organizationExpanded = expand;
        if (organizationExpanded) {
          for (int i = 0; i < contactDepartItemInfos.size(); ++i) {
            itemWrapper = contactDepartItemInfos.get(i);
            // 部门项插在公司分类标题之后
            items.add(1 + i, itemWrapper);
          }
          // Index 0 is the company header, redrawn so it follows organizationExpanded; then the n
          // department rows at 1..n are announced, e.g. with 3 departments, positions 1, 2 and 3.
          notifyItemChanged(0);
          notifyItemRangeInserted(1, contactDepartItemInfos.size());
        } else {
          // Removal goes by type rather than position and takes out every ContactDepartItemInfo
          // row; the notice below then reports them as the contiguous range 1..n, where expansion
          // put them.
          Iterator<ItemWrapper> iterator = items.iterator();
          while (iterator.hasNext()) {
            ItemWrapper wrapper = iterator.next();
            if (wrapper.getItemValue() instanceof ContactDepartItemInfo) {
              iterator.remove();
            }
          }
          notifyItemChanged(0);
          notifyItemRangeRemoved(1, contactDepartItemInfos.size());
        }
      }
    }
  }

  public void expandStarContact(boolean expand) {
    if (enablePick) {
      return;
    }

    if (expand != starContactExpanded) {
      if (!starContacts.isEmpty()) {
        starContactExpanded = expand;
        // Star contacts live at the end of items, so expanding appends them after the current last
        // row, which is the star header at startIndex - 1. Example: 7 rows and 3 contacts means
        // header 6 is redrawn and rows 7 to 9 are inserted.
        if (starContactExpanded) {
          int startIndex = items.size();
          items.addAll(starContacts);
          // 刷新收藏联系人分组标题
          notifyItemChanged(startIndex - 1);
          notifyItemRangeInserted(startIndex, starContacts.size());
        } else {
          // Collapsing cuts the last starContacts.size() rows; afterwards items.size() equals the
          // old first contact index. So with 10 rows and 3 contacts, the header at 6 is redrawn
          // and positions 7..9 are reported removed.
          items.subList(items.size() - starContacts.size(), items.size()).clear();
          // 刷新去掉收藏联系人之后的最后一项，即分组标题
          notifyItemChanged(items.size() - 1);
          notifyItemRangeRemoved(items.size(), starContacts.size());
        }
      }
    }
  }

  /**
   * Walks items with a parallel index i so the adapter position of the removed row is known. Only
   * the first StaffInfo row whose user id equals id is removed, and the loop stops there; an id
   * that matches nothing leaves the list unchanged.
   */
  public void removeStarContact(String id) {
    Iterator<ItemWrapper> iterator = items.iterator();
    int i = 0;
    while (iterator.hasNext()) {
      ItemWrapper itemWrapper = iterator.next();
      if (itemWrapper.getItemValue() instanceof StaffInfo) {
        if (((StaffInfo) itemWrapper.getItemValue()).getUserId().equals(id)) {
          iterator.remove();
          notifyItemRemoved(i);
          break;
        }
      }
      ++i;
    }
  }

  @Override
  public void onBindViewHolder(BaseItemViewHolder holder, int position) {
    ItemWrapper itemWrapper = items.get(position);
    if (holder instanceof CompanyCategoryItemViewHolder) {
      CompanyCategoryItemViewHolder companyCategoryItemViewHolder =
          (CompanyCategoryItemViewHolder) holder;
      CompanyInfo companyInfo = (CompanyInfo) itemWrapper.getItemValue();
      companyCategoryItemViewHolder.update(companyInfo, organizationExpanded);
    } else if (holder instanceof StarContactCategoryItemViewHolder) {
      // The star header gets the expansion flag and also whether any star contacts exist.
      if (starContacts.size() > 0) {
        ((StarContactCategoryItemViewHolder) holder).update((String)itemWrapper.getItemValue(), starContactExpanded, true);
      } else {
        ((StarContactCategoryItemViewHolder) holder).update((String)itemWrapper.getItemValue(), starContactExpanded, false);
      }
    } else if (holder instanceof OrganizationItemViewHolder) {
      // A department row is flagged as last when it is the final row or the next row has a
      // different view type, i.e. the end of the department run. With departments at 1..3 followed
      // by a row of another type, only position 3 gets true.
      if (position + 1 >= getItemCount() || getItemViewType(position) != getItemViewType(position + 1)) {
        ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) itemWrapper.getItemValue(), true);
      } else {
        ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) itemWrapper.getItemValue(), false);
      }
    } else {
      // Every other holder gets its wrapped value and an empty string as the second argument.
      holder.update(itemWrapper.getItemValue(), "");
    }
  }

  /**
   * The listener setters only store the reference, so they must be called before holders are
   * created, because onCreateViewHolder copies each field into the new holder.
   */
  public void setOnCompanyCategoryItemClickListener(
      OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener) {
    this.onCompanyCategoryItemClickListener = onCompanyCategoryItemClickListener;
  }

  public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
    this.onOrganizationItemClickListener = onOrganizationItemClickListener;
  }

  public void setOnOtherCompanyItemClickListener(OnOtherCompanyItemClickListener onOtherCompanyItemClickListener) {
    this.onOtherCompanyItemClickListener = onOtherCompanyItemClickListener;
  }

  public void setOnMyFriendItemClickListener(OnMyFriendItemClickListener onMyFriendItemClickListener) {
    this.onMyFriendItemClickListener = onMyFriendItemClickListener;
  }

  public void setOnMyGroupItemClickListener(OnMyGroupItemClickListener onMyGroupItemClickListener) {
    this.onMyGroupItemClickListener = onMyGroupItemClickListener;
  }

  public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
    this.onStaffItemClickListener = onStaffItemClickListener;
  }

  public void setOnStaffItemLongClickListener(OnStaffItemLongClickListener onStaffItemLongClickListener) {
    this.onStaffItemLongClickListener = onStaffItemLongClickListener;
  }

  public void setOnStarContactCategoryItemClickListener(
      OnStarContactCategoryItemClickListener onStarContactCategoryItemClickListener) {
    this.onStarContactCategoryItemClickListener = onStarContactCategoryItemClickListener;
  }

  public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener onStarContactItemLongClickListener) {
    this.onStarContactItemLongClickListener = onStarContactItemLongClickListener;
  }

}
