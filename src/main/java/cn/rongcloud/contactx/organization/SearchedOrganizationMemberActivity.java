/*
 * A member-activity variant opened with an organization ID extra. It keeps the parent's action bar
 * set-up, then hides the bar's option item; start launches it from any context.
 */
package cn.rongcloud.contactx.organization;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.rongcloud.BaseActivity;

public class SearchedOrganizationMemberActivity extends OrganizationMemberActivity {

    private static final String TAG = "SearchedOrganizationMemberActivity";
    private BaseActivity.ActionBar actionBar;

    public static void start(Context context, String organizationId) {
        Intent intent = new Intent(context, SearchedOrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        context.startActivity(intent);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        // The parent configures the bar first, so hiding the option afterwards is not overridden.
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        actionBar.setOptionVisible(View.GONE);
    }
}
