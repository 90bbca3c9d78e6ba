/*
 * Organization search results that, when clicked, push that organization's member list into the
 * search container and relay staff clicks from it to a listener supplied from outside.
 */
package cn.rongcloud.picker.search;

import android.content.Context;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.organization.OrganizationMemberFragment;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.modules.OrganizationSearchModule;

import io.rong.imkit.model.SearchOrganizationInfo;

public class CheckableSinglePickOrganizationSearchModule extends OrganizationSearchModule
        implements OnStaffItemClickListener {
    private OnStaffItemClickListener onStaffItemClickListener;

    @Override
    public void onItemClick(Context context, BackStackManager fragmentManager, SearchOrganizationInfo itemData) {
        // The member fragment reports its clicks back to this module and is pushed under the tag
        // organizationPick.
        OrganizationMemberFragment fragment = OrganizationMemberFragment.newFragment(itemData.getId(), "",false);
        fragment.setOnStaffItemClickListener(this);
        fragmentManager.push(R.id.searchFragmentContainer,fragment,"organizationPick");
    }

    @Override
    public void onGroupItemClick(String groupId, String groupName) {

    }

    @Override
    public void onStaffItemClick(String staffId, String name) {
        // setOnStaffItemClickListener must have been called before a staff click arrives, as the
        // field is used without a null check.
        onStaffItemClickListener.onStaffItemClick(staffId,name);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
