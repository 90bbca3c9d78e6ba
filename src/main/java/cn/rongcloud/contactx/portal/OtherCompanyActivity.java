/*
 * Hosts OtherCompanyFragment in the content container and titles the action bar for other
 * companies, with its option button hidden.
 */
package cn.rongcloud.contactx.portal;

import android.os.Bundle;
import android.view.View;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.contact.R;

public class OtherCompanyActivity extends BaseActivity {

    private String FRAGMENT_TAG = "otherCompanyFrgament";

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // A no-argument fragment has no arguments bundle, so enablePick is false.
        // commitAllowingStateLoss does not throw if state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, new OtherCompanyFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(getString(R.string.rce_other_company_title));
        // Hides the action bar's option button; this screen offers no extra action.
        actionBar.setOptionVisible(View.GONE);
    }
}
