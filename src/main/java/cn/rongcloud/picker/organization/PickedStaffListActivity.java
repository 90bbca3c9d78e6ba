/*
 * Shows the staff ids currently checked in the shared PickManager, in a list fragment placed in
 * ll_content, under an action bar with a custom confirm button and a title that gives the checked
 * count. The activity registers with PickManager when created and unregisters in onDestroy, and
 * each check-status change recomputes the title. Tapping confirm ends the activity with RESULT_OK.
 * The option action opens a search screen built on PickedRemoveStaffSearchModule.
 */
package cn.rongcloud.picker.organization;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.search.PickedRemoveStaffSearchModule;
import cn.rongcloud.searchx.SimpleSearchActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

public class PickedStaffListActivity extends BaseActivity implements NoDoubleClickListener,
    PickManager.OnCheckStatusUpdateListener {
    private PickedStaffListFragment fragment;
    /**
     * This is the confirm button built in onCreateActionBar. updateActionBar reads it when the
     * count is zero, so the action bar must be created before the first status update arrives.
     */
    private TextView textView;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // The listener is registered before the fragment is added, so any check change during this
        // activity's life refreshes the title.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        // A recreated activity keeps the fragment its fragment manager restored.
        if (savedInstanceState == null) {
            init();
        }
    }

    private void init() {
        // The "ids" string-list extra of the launching Intent is handed to the fragment as its
        // initial ids.
        fragment = PickedStaffListFragment.newFragment(getIntent().getStringArrayListExtra("ids"));
        getSupportFragmentManager().beginTransaction()
                .replace(cn.rongcloud.contact.R.id.ll_content, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The bar is kept in a field so that updateActionBar can set its title later.
        this.actionBar = actionBar;
        // The stock option view is hidden, and the TextView added below takes its place at the
        // right edge.
        actionBar.setOptionVisible(View.GONE);
        RelativeLayout layout = findViewById(cn.rongcloud.contact.R.id.rl_actionbar);
        textView = new TextView(this);
        textView.setOnClickListener(this);
        textView.setText(R.string.rce_confirm);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(getResources().getColor(R.color.color_white));
        textView.setBackgroundResource(R.drawable.rce_selector_option_save);
        textView.setEnabled(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // getDimension returns pixels as a float, and the cast truncates it, so 14.7px becomes 14.
        layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
        layout.addView(textView, layoutParams);

        actionBar.setBackDrawable(getResources().getDrawable(R.drawable.comm_ic_opt_back));
        // Sets the first title from the count at creation time.
        updateActionBar();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
    }

    @Override
    public void onOptionClick() {
        SimpleSearchActivity.startSearchActivity(this, null, PickedRemoveStaffSearchModule.class);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onNoDoubleClick(View view) {
        // Only a result code is set, with no data Intent.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops updates from reaching a destroyed activity.
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public void onCheckStatusUpdate(String id) {
        // The title is recomputed from the whole checked set, not from the single id passed in.
        updateActionBar();
    }

    private void updateActionBar() {
        int checkedNumber = PickManager.getInstance().getCheckedStaffIds().size();
        if (checkedNumber == 0) {
            // With nothing checked, the confirm button stops taking clicks.
            textView.setClickable(false);

        }
        // The count is fed to the format string, so three checked ids give the title with 3 in
        // place.
        actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count), checkedNumber));
    }
}
