/*
 * A pick activity whose pick fragment is scoped to one organization, named by an id passed in the
 * Intent. It hides the action-bar search row and uses SearchCenterFragment as its search fragment.
 * Back simply finishes the activity, and the confirm and shutdown hooks do nothing.
 */
package cn.rongcloud.picker.organization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.searchx.SearchCenterFragment;
import cn.rongcloud.searchx.SearchSupportFragment;

import java.util.List;

public class SearchOrganizationMemberPickActivity extends BasePickActivity {
    /**
     * Starts as "" and is replaced in createApp. getStringExtra gives null when the extra is
     * absent.
     */
    private String defaultOrganizationId = "";
    public static String ORGANIZATION_ID = "organizationId";

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // Read before super.createApp so the id is already set if the base class resolves the pick
        // fragment during that call.
        defaultOrganizationId = getIntent().getStringExtra(ORGANIZATION_ID);
        super.createApp(savedInstanceState);
        findViewById(R.id.lly_actionbar_search).setVisibility(View.GONE);
    }

    public static void startSubPickActivity(Context context, String defaultOrganizationId) {
        Intent intent = new Intent(context, SearchOrganizationMemberPickActivity.class);
        intent.putExtra(ORGANIZATION_ID, defaultOrganizationId);
        context.startActivity(intent);
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        // An unchecked cast: SearchCenterFragment is returned as whatever T the caller expects.
        return (T) new SearchCenterFragment();
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    protected Fragment onResolvePickFragment() {
        // Passes the organization id and true to the search variant of the pick fragment.
        return SearchOrganizationMemberPickFragment.newFragment(defaultOrganizationId, true);
    }

    @Override
    protected void onClickConfirmButton(List<String> checkedStaffIds) {

    }

    @Override
    protected void onPickManagerShutDown() {

    }
}
