/*
 * Hosts the multi-select contact picker, whose starting fragment is chosen from the "from" intent
 * extra. Tapping an organisation, another company or the friends entry adds a new fragment over
 * the container with a back-stack entry, so Back returns to the previous list. The search fragment
 * depends on which fragment currently fills the container. The confirm button returns the picked
 * ids to the caller as the "pickedIds" extra.
 */
package cn.rongcloud.picker.portal;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.portal.FriendSearchFragment;
import cn.rongcloud.contactx.portal.OtherCompanyFragment;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.SearchAndMultiPickContactFragment;
import cn.rongcloud.picker.organization.OrganizationMemberPickFragment;
import cn.rongcloud.searchx.SearchSupportFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录多选联系人界面
 */
public class ContactMultiPickActivity extends BasePickActivity {
    /**
     * Key for both the intent extra and the fragment argument; 0 is used when the extra is absent.
     */
    public static final String FROM = "from";

    @Override
    protected Fragment onResolvePickFragment() {
        return ContactMultiPickFragment.newInstance(getIntent().getIntExtra(FROM, 0));
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        Fragment fragment = getCurrentFragment();
        // While the friend list is on top, search covers friends only; otherwise the general
        // contact search is used.
        if (fragment instanceof FriendListMultiPickFragment) {
            return (T) new FriendSearchFragment();
        }
        return (T) new SearchAndMultiPickContactFragment();
    }

    @Override
    protected void onClickConfirmButton(List<String> pickContacts) {
        Intent intent = new Intent();
        // The cast requires the list passed in to be an ArrayList.
        intent.putStringArrayListExtra("pickedIds", (ArrayList<String>) pickContacts);
        // This method only sets the result and does not call finish itself.
        setResult(RESULT_OK, intent);
    }

    public void onOrganizationItemClick(String organizationId) {
        OrganizationMemberPickFragment fragment = OrganizationMemberPickFragment.newFragment(organizationId, true);
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, and then the transaction may be lost on restore.
        getSupportFragmentManager()
            .beginTransaction()
            .add(containerViewId, fragment)
            .addToBackStack("organizationMemberPick")
            .commitAllowingStateLoss();
    }

    public void onOtherCompanyItemClick() {
        OtherCompanyFragment fragment = OtherCompanyFragment.newInstance(true);
        // A department tapped inside the other-company list opens its member picker the same way
        // as a department tapped on the main page.
        fragment.setOnOrganizationItemClickListener(new OnOrganizationItemClickListener() {
            @Override
            public void onDepartItemClick(String departId, String departName) {
                onOrganizationItemClick(departId);
            }
        });
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack("otherCompanyFragment")
                .commitAllowingStateLoss();
    }

    public void onMyFriendItemClick() {
        FriendListMultiPickFragment fragment = new FriendListMultiPickFragment();
        getSupportFragmentManager()
            .beginTransaction()
            .add(containerViewId, fragment)
            .addToBackStack("friendListMultiPickFragment")
            .commitAllowingStateLoss();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
