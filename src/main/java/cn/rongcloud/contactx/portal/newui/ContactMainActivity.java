/*
 * Hosts the contacts home screen: a ContactNewFragment placed in the container view, under a
 * search action bar. Tapping the bar's search area opens a contact-only search screen, and its
 * back button calls onBackClick. startContactMainActivity launches the screen with custom slide
 * animations.
 */
package cn.rongcloud.contactx.portal.newui;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.contact.R;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.SearchOnlyContactActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

public class ContactMainActivity extends BaseActivity {

    private View llyActionbarSearch;
    private ContactNewFragment contactNewFragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_contact_main);
        initView();
    }

    private void initView() {
        // If the fragment manager already holds a fragment in the container, as after recreation,
        // that fragment is kept and nothing is added; otherwise a new instance from
        // newInstance(true) is added.
        if (contactNewFragment == null) {
            contactNewFragment = (ContactNewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (contactNewFragment != null) {
                return;
            }
            contactNewFragment = ContactNewFragment.newInstance(true);
        }
        // commitAllowingStateLoss lets the add go through even after the activity state was saved,
        // accepting that the change may not be restored.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, contactNewFragment, ContactNewFragment.class.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_search);
        IconBackgroundView ibtnBack = view.findViewById(R.id.ibtn_back);
        // titleTextView is inherited and is bound here to the title view of the custom bar layout.
        titleTextView = view.findViewById(R.id.tv_title);
        titleTextView.setText(R.string.rce_contact);

        llyActionbarSearch = view.findViewById(R.id.lly_actionbar_search);
        llyActionbarSearch.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A click event is logged through RadarUtils before the search screen opens.
                RadarUtils.getInstance().onEventVersion2("click_searchBar",
                        "from-myGroup", "group");
                onOptionClick();
            }
        });
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onBackClick();
            }
        });
    }

    public static void startContactMainActivity(Context context) {
        // The custom enter and exit animations travel as the options bundle passed to
        // startActivity.
        Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle();
        Intent intent = new Intent(context, ContactMainActivity.class);
        context.startActivity(intent, bundle);
    }

    @Override
    public void onOptionClick() {
        // The search screen opens as a separate activity; this one stays on the back stack beneath
        // it.
        Intent searchIntent = new Intent(this, SearchOnlyContactActivity.class);
        startActivity(searchIntent);
    }
}
