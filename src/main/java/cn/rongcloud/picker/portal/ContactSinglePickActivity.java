/*
 * Hosts a single-pick contact screen. The contact page, the search page and any added organisation
 * or friend list all report taps to this activity. A tapped staff member or group ends the screen
 * with its id in the "selectedContactIds" extra, but only when the activity was started for a
 * result; otherwise those taps do nothing here. Organisation, other-company and friend lists are
 * added over the container with back-stack entries.
 */
package cn.rongcloud.picker.portal;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.organization.OrganizationMemberFragment;
import cn.rongcloud.contactx.portal.OtherCompanyFragment;
import cn.rongcloud.picker.SearchAndSinglePickFragment;
import cn.rongcloud.searchx.BaseSearchableActivity;
import cn.rongcloud.searchx.SearchSupportFragment;

public class ContactSinglePickActivity extends BaseSearchableActivity implements OnStaffItemClickListener {
    /**
     * Set when the content fragment is resolved, from whether getCallingActivity is non-null,
     * which is the case only when the activity was started for a result.
     */
    private boolean isStartForResult = false;
    private ContactSinglePickFragment contactFragment;

    @Override
    protected Fragment onResolveContentFragment() {
        isStartForResult = getCallingActivity() != null;
        contactFragment = new ContactSinglePickFragment();
        contactFragment.setOnStaffItemClickListener(this);
        return contactFragment;
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        SearchAndSinglePickFragment fragment = new SearchAndSinglePickFragment();
        fragment.setOnStaffItemClickListener(this);
        return (T) fragment;
    }

    @Override
    public void onStaffItemClick(String userId, String orgNodeManagerId) {
        // Staff ids and group ids go into the same extra key, so the caller gets one id string
        // whichever kind was tapped.
        if (isStartForResult) {
            Intent intent = new Intent();
            intent.putExtra("selectedContactIds", userId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onGroupItemClick(String groupId, String targetId) {
        if (isStartForResult) {
            Intent intent = new Intent();
            intent.putExtra("selectedContactIds", groupId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void onOrganizationItemClick(String organizationId) {
        // The empty string and true are passed as given; this activity becomes the fragment's
        // staff listener, so a pick made inside it also ends the screen.
        OrganizationMemberFragment fragment = OrganizationMemberFragment.newFragment(organizationId, "", true);
        fragment.setOnStaffItemClickListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack("organizationMemberPick")
                .commitAllowingStateLoss();
    }

    public void onOtherCompanyItemClick() {
        OtherCompanyFragment fragment = OtherCompanyFragment.newInstance(true);
        // A department tapped inside the other-company list goes through onOrganizationItemClick
        // and so gets the same listener wiring.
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
        FriendListSinglePickFragment fragment = new FriendListSinglePickFragment();
        // The friend list reports back here too, so tapping a friend returns that friend's id like
        // any other staff pick.
        fragment.setOnStaffItemClickListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack("friendPickFragment")
                .commitAllowingStateLoss();
    }
}
