/*
 * Supplies the contact list for a single-pick screen. It builds a ContactNewAdapter and registers
 * itself with it for company-category, organization and other-company clicks. Department,
 * other-company and friend clicks are forwarded to the hosting activity, which must be a
 * ContactSinglePickActivity or the casts throw. Company-category clicks are handled here by
 * expanding or collapsing the company section of the adapter.
 */
package cn.rongcloud.picker.portal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.contactx.portal.newui.BaseContactNewAdapter;
import cn.rongcloud.contactx.portal.newui.BaseContactNewFragment;
import cn.rongcloud.contactx.portal.newui.ContactNewAdapter;

public class ContactSinglePickFragment extends BaseContactNewFragment implements
        OnOrganizationItemClickListener,
        OnOtherCompanyItemClickListener,
        OnMyFriendItemClickListener,
        OnCompanyCategoryItemClickListener,
        OnStarContactCategoryItemClickListener {

    private ContactNewAdapter contactAdapter;
    private OnStaffItemClickListener onStaffItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    protected BaseContactNewAdapter onResolveAdapter() {
        // The adapter is kept in a field because onCompanyCategoryItemClick calls it later, so
        // that method relies on this one having already run.
        contactAdapter = new ContactNewAdapter(this,false);
        contactAdapter.setOnCompanyCategoryItemClickListener(this);
        contactAdapter.setOnOrganizationItemClickListener(this);
        contactAdapter.setOnOtherCompanyItemClickListener(this);

        return contactAdapter;
    }

    @Override
    public void onDepartItemClick(String departmentId, String departmentName) {
        ((ContactSinglePickActivity)getActivity()).onOrganizationItemClick(departmentId);
    }

    @Override
    public void onOtherCompanyItemClick() {
        ((ContactSinglePickActivity)getActivity()).onOtherCompanyItemClick();
    }

    @Override
    public void onMyFriendItemClick() {
        ((ContactSinglePickActivity)getActivity()).onMyFriendItemClick();
    }

    @Override
    public void onStarContactCategoryItemClick(boolean expand) {

    }

    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean expand) {
        // The company id is ignored, so the expand flag alone decides whether the adapter's
        // company section opens or closes.
        contactAdapter.expandCompany(expand);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
