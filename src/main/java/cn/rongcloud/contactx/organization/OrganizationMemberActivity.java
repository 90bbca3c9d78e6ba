/*
 * Hosts the organization member list for one organization and sets the action bar title from that
 * organization's info. start passes the organization id as an intent extra. createApp falls back
 * to the current user's company id when that extra is missing or empty, places an
 * OrganizationMemberFragment under a fixed tag, and then fetches the title asynchronously. The
 * option click records two analytics events and opens the staff search.
 */
package cn.rongcloud.contactx.organization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.contact.R;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.SimpleSearchActivity;
import cn.rongcloud.searchx.modules.StaffSearchModule;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

public class OrganizationMemberActivity extends BaseActivity {

    /**
     * Tag for the member fragment; replace swaps out whatever fragment is already in the content
     * container.
     */
    private static final String FRAGMENT_TAG = "organizationMember";
    private View llyActionbarSearch;

    /**
     * 启动成员列表Activity
     * @param context Context
     * @param departmentId 部门Id
     */
    public static void start(Context context, String departmentId){
        Intent intent = new Intent(context, OrganizationMemberActivity.class);
        // Key read back in createApp; start sets no address book auth extra, so getStringExtra
        // returns null for it and the fragment gets null.
        intent.putExtra("organizationId", departmentId);
        context.startActivity(intent);
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        Intent intent = getIntent();
        String organizationId = intent.getStringExtra("organizationId");
        if (TextUtils.isEmpty(organizationId)) {
            // An absent or empty extra falls back to the company id from the cached staff info for
            // the current user.
            organizationId = CacheTask.getInstance().getMyStaffInfo().getCompanyId();
        }
        String addressBookAuth = intent.getStringExtra(BaseOrganizationMemberFragment.ADDRESS_BOOK_AUTH);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ll_content,
                        OrganizationMemberFragment.newFragment(organizationId, addressBookAuth, true),
                        FRAGMENT_TAG)
                .commitAllowingStateLoss();
        // The title is loaded for the same id the fragment starts from.
        init(organizationId);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = view.findViewById(R.id.ibtn_back);
        titleTextView = view.findViewById(R.id.tv_title);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                onBackClick();
            }
        });
    }

    @Override
    public void onOptionClick() {
        // 埋点搜索
        RadarUtils.getInstance().onEvent("click_contacts_search_department");
        RadarUtils.getInstance().onEventVersion2("click_searchBar", "from-myOrganization", "staff");
        SimpleSearchActivity.startSearchActivity(this, llyActionbarSearch, StaffSearchModule.class);
    }

    private void init(String id) {
        OrganizationTask.getInstance().getOrganizationInfo(id, new SimpleResultCallback<OrganizationMemberInfo>() {

            @Override
            public void onSuccessOnUiThread(OrganizationMemberInfo organizationMemberInfo) {
                // No title is set when the info or its path is null, so the title view keeps its
                // previous text.
                if (organizationMemberInfo != null && organizationMemberInfo.getPath() != null) {
                    // Example: department East with path [Company, Sales] in a non-independent
                    // company shows Company; an independent company, or a root with an empty path,
                    // shows its own name. Either way nothing is set while titleTextView is null.
                    if (organizationMemberInfo.getPath().isEmpty() || organizationMemberInfo.getCompanyType() == CompanyType.INDEPENDENT) {
                        if (titleTextView != null) {
                            titleTextView.setText(organizationMemberInfo.getName());
                        }
                    } else {
                        if (titleTextView != null) {
                            titleTextView.setText(organizationMemberInfo.getPath().get(0).getName());
                        }
                    }
                }
            }
        });
    }
}
