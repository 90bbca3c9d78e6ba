/*
 * Shows the portal contact list and handles every click kind its ContactAdapter reports.
 * onResolveAdapter builds the adapter with the showMyGroupItem flag read from the fragment
 * arguments and registers this fragment as each listener. Header clicks therefore come back here
 * and become expandCompany or expandStarContact calls. Row clicks open the matching screen. Staff
 * clicks and star-contact long clicks go first to an outside listener when one is set; otherwise
 * they fall back to the user detail screen or to a popup that deletes the star contact on the
 * server before removing its row.
 */
package cn.rongcloud.contactx.portal;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.MyGroupActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.contactx.organization.OrganizationMemberActivity;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;

public class ContactFragment extends BaseContactFragment
    implements OnCompanyCategoryItemClickListener,
        OnOrganizationItemClickListener,
        OnOtherCompanyItemClickListener,
        OnMyFriendItemClickListener,
        OnMyGroupItemClickListener,
        OnStarContactCategoryItemClickListener,
        OnStaffItemClickListener,
        OnStaffItemLongClickListener,
        OnStarContactItemLongClickListener {

    /**
     * Optional outside handlers, read at click time; when null, the fragment's own default
     * behaviour runs.
     */
    private OnStaffItemClickListener onStaffItemClickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private OnStaffItemLongClickListener onStaffItemLongClickListener;
    /**
     * Stays true when the fragment has no arguments bundle.
     */
    private boolean showMyGroupItem = true;

    /**
     * The flag goes into the arguments bundle rather than a field, so it is restored when the
     * system recreates the fragment.
     */
    public static ContactFragment newInstance(boolean showMyGroupItem) {
        Bundle args = new Bundle();
        args.putBoolean("showMyGroupItem", showMyGroupItem);
        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getBoolean returns false when the bundle exists but lacks the key.
            showMyGroupItem = bundle.getBoolean("showMyGroupItem");
        }
    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        // All adapter listeners are set before the adapter is returned, since its holders copy
        // them when they are created.
        ContactAdapter contactAdapter = new ContactAdapter(this, showMyGroupItem);
        contactAdapter.setOnCompanyCategoryItemClickListener(this);
        contactAdapter.setOnOrganizationItemClickListener(this);
        contactAdapter.setOnOtherCompanyItemClickListener(this);
        contactAdapter.setOnMyFriendItemClickListener(this);
        contactAdapter.setOnMyGroupItemClickListener(this);
        contactAdapter.setOnStarContactCategoryItemClickListener(this);
        contactAdapter.setOnStaffItemClickListener(this);
        contactAdapter.setOnStarContactItemLongClickListener(this);
        return contactAdapter;
    }

    /**
     * companyId is ignored; the adapter itself skips the request in pick mode or when the state
     * already matches.
     */
    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean expand) {
        ((ContactAdapter) adapter).expandCompany(expand);
    }

    @Override
    public void onGroupItemClick(String id, String name) {

    }

    @Override
    public void onDepartItemClick(String id, String name) {
        // The department id travels under the extra key organizationId.
        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", id);
        startActivity(intent);
    }

    @Override
    public void onOtherCompanyItemClick() {
        startActivity(new Intent(getActivity(), OtherCompanyActivity.class));
    }

    @Override
    public void onMyFriendItemClick() {
        startActivity(new Intent(getContext(), FriendActivity.class));
    }

    @Override
    public void onMyGroupItemClick() {
        startActivity(new Intent(getContext(), MyGroupActivity.class));
    }

    /**
     * Same pattern for the star-contact header: the requested state goes straight to the adapter.
     */
    @Override
    public void onStarContactCategoryItemClick(boolean expand) {
        ((ContactAdapter) adapter).expandStarContact(expand);
    }

    /**
     * Drops the matching row from the adapter list only; no server call is made here.
     */
    public void removeStarContact(String userId) {
        ((ContactAdapter) adapter).removeStarContact(userId);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener onStarContactItemLongClickListener) {
        this.onStarContactItemLongClickListener = onStarContactItemLongClickListener;
    }

    public void setOnStaffItemLongClickListener(OnStaffItemLongClickListener onStaffItemLongClickListener) {
        this.onStaffItemLongClickListener = onStaffItemLongClickListener;
    }

    @Override
    public void onStaffItemClick(String id, String name) {
        // An outside listener fully replaces the default navigation.
        if (onStaffItemClickListener != null) {
            onStaffItemClickListener.onStaffItemClick(id, name);
        } else {
            Intent intent = new Intent(getActivity(), UserDetailActivity.class);
            intent.putExtra(CommonConstant.ContactConst.USER_ID, id);
            // Opens the user detail screen with request code 43, using the dialog_bottom_in and
            // dialog_bottom_out animations.
            startActivityForResult(
                    intent,
                    43,
                    ActivityOptions.makeCustomAnimation(
                            getActivity(),
                            R.anim.dialog_bottom_in,
                            R.anim.dialog_bottom_out).toBundle());
        }
    }

    @Override
    public void onStaffItemLongClick(String id) {

    }

    /**
     * If an external star-contact long-click listener is set, it replaces the default removal popup.
     */
    @Override
    public void onStarContactLongClick(final String id) {
        if (onStarContactItemLongClickListener != null) {
            onStarContactItemLongClickListener.onStarContactLongClick(id);
        } else {
            // There is a single option, so any reported index means removal.
            String[] options = {getString(R.string.rce_options_remove_from_contacts_list)};
            OptionsPopupDialog.newInstance(getActivity(), options)
                    .setOptionsPopupDialogListener(
                            new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                @Override
                                public void onOptionsItemClicked(int which) {
                                    // The server-side deletion runs first; the row is removed from
                                    // the adapter only in the success callback, and a failure just
                                    // shows a toast and leaves the list as it is.
                                    UserTask.getInstance()
                                            .deleteStarContact(
                                                    id,
                                                    new BooleanResultCallback() {
                                                        @Override
                                                        public void onTrueOnUiThread() {
                                                            ((ContactAdapter) adapter).removeStarContact(id);
                                                            Toast.makeText(getActivity(), getString(R.string.rce_delete_fav_contact_success), Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onFalseOnUiThread(RceErrorCode errorCode) {
                                                            Toast.makeText(getActivity(), getString(R.string.rce_delete_fav_contact_fail), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                }
                            })
                    .show();
        }
    }
}
