/*
 * Picker fragment for one organization level whose rows come from
 * SearchOrganizationMemberPickAdapter. newFragment packs the department id and the back-press flag
 * into the argument bundle, and onResolveAdapter builds the adapter and passes it through
 * initAdapter before returning it.
 */
package cn.rongcloud.picker.organization;

import android.os.Bundle;

import cn.rongcloud.contactx.organization.BaseOrganizationMemberAdapter;

/**
 * Organization level of the picker for one organization, with the search-result rows of
 * SearchOrganizationMemberPickAdapter.
 */
public class SearchOrganizationMemberPickFragment extends OrganizationMemberPickFragment {

    public static SearchOrganizationMemberPickFragment newFragment(String departId,
                                                                   boolean showParentOnBackPressed) {
        SearchOrganizationMemberPickFragment fragment = new SearchOrganizationMemberPickFragment();
        Bundle args = new Bundle();
        // These keys are plain string literals, so code that reads the arguments back has to use
        // exactly "departId" and "showParentOnBackPressed"; arguments set through setArguments are
        // kept when the framework recreates the fragment.
        args.putString("departId", departId);
        args.putBoolean("showParentOnBackPressed", showParentOnBackPressed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BaseOrganizationMemberAdapter onResolveAdapter() {
        SearchOrganizationMemberPickAdapter adapter = new SearchOrganizationMemberPickAdapter(this);
        initAdapter(adapter);
        return adapter;
    }
}
