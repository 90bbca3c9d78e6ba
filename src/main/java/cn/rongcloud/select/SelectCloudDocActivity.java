/*
 * Lets the user pick cloud documents in single or multiple mode and returns the chosen ids under
 * the selectedDocIds extra. The intent supplies the mode, the removal flag and the already
 * selected ids. Those ids are marked checked in PickManager, which holds the checked state shared
 * by the pick fragment, the search fragment and the summary bar. In multiple mode the summary bar
 * opens the detail screen; ids it removed are unchecked here before the list refreshes. Switching
 * mode finishes with an OK result that carries only the new mode, and destroying the activity
 * clears PickManager.
 */
package cn.rongcloud.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCloudDocItemClickListener;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.select.search.SearchAndMultiPickCloudDocFragment;
import cn.rongcloud.select.search.SearchAndSinglePickCloudDocFragment;

import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectCloudDocActivity extends BasePickActivity {
    /**
     * Upper limit on checked documents. It is passed to the picker state and checked again on
     * confirm.
     */
    public static final int MAX_COUNT = 5;
    private static final String TAG = "SelectCloudDocActivity";

    /**
     * Mode value from the intent, or 0 when it is absent; it is compared against the SelectMode
     * values.
     */
    private int selectMode = 0;
    /**
     * Forwarded to the detail screen to decide whether rows there can be deleted.
     */
    private boolean canRemove = false;
    private ArrayList<String> selectedIds;
    /**
     * Registered in initialize during createApp, because registerForActivityResult must be called
     * before the activity is started.
     */
    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        View actionBar = findViewById(R.id.actionbar);
        if (actionBar != null) {
            initStatusBarStyle(actionBar);
        }
        initialize();
    }

    @Override
    protected void initStatusBarStyle(View barView) {
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_transparent1)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(barView)
                .init();
    }

    private void initialize() {
        Intent intent = getIntent();
        if (intent != null) {
            selectMode =
                    intent.getIntExtra(
                            CommonConstant.PickConst.SELECT_MODE,
                            0);
            canRemove =
                    intent.getBooleanExtra(
                            CommonConstant.ContactConst.SELECTED_CAN_REMOVE, false);
            // Ids already chosen by the caller. This may be null, in which case nothing is
            // pre-checked.
            selectedIds = intent.getStringArrayListExtra("selectedDocIds");
        }
        updateActionBar(false, null, null, getString(R.string.qf_txt_select_cloud_document), false);
        // The mode toggle appears for BOTH and MULTI, and its text offers the other mode.
        if (selectMode == CommonConstant.PickConst.SelectMode.BOTH.value
                || selectMode == CommonConstant.PickConst.SelectMode.MULTI.value) {
            setupModeToggleButton(selectMode);
        }
        // Only MULTI shows the selected-count summary bar; BOTH, SINGLE and 0 hide it.
        if (selectMode == CommonConstant.PickConst.SelectMode.MULTI.value) {
            summaryLinearLayout.setVisibility(View.VISIBLE);
        } else {
            summaryLinearLayout.setVisibility(View.GONE);
        }
        launcher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // The detail screen returns OK only when it removed something. For
                                // example, with a, b and c checked and b removed, b is unchecked
                                // and a and c stay checked. Any other result leaves the selection
                                // as it was.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    // The loop walks a copy rather than PickManager's own list
                                    // while checkStaff updates the checked state.
                                    List<String> selectedDocIds = new ArrayList<>();
                                    selectedDocIds.addAll(
                                            PickManager.getInstance().getCheckedStaffIds());
                                    ArrayList<String> removedList =
                                            result.getData()
                                                    .getStringArrayListExtra(
                                                            CommonConstant.ContactConst.SELECTED_REMOVE_BACK);
                                    Iterator<String> iterator = selectedDocIds.iterator();
                                    while (iterator.hasNext()) {
                                        String id = iterator.next();
                                        if (removedList.contains(id)) {
                                            iterator.remove();
                                            PickManager.getInstance().checkStaff(id, false);
                                        }
                                    }
                                    // Only the multi-pick fragment is refreshed, so its check
                                    // marks match the trimmed selection.
                                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                                    if (fragment instanceof CloudDocMultiPickFragment) {
                                        ((CloudDocMultiPickFragment) fragment).refreshPage();
                                    }
                                }
                            }
                        });
        // Picker state is set up with empty lists and the MAX_COUNT limit first; the caller's ids
        // are checked in only after that.
        initPickManager(
                new ArrayList<String>(),
                new ArrayList<String>(),
                new ArrayList<String>(),
                new ArrayList<String>(),
                new ArrayList<String>(),
                new ArrayList<String>(),
                MAX_COUNT);
        if (selectedIds != null) {
            for (String id : selectedIds) {
                PickManager.getInstance().checkStaff(id, true);
            }
        }
    }

    /**
     * Chooses the search fragment from the intent's mode. MULTI gets multi-pick search. Any other
     * value, including 0, gets single-pick search, which finishes at once with the tapped id. No
     * ids are ignored.
     */
    @Override
    protected BaseSearchCenterFragment onResolveSearchFragment() {
        selectMode =
                getIntent()
                        .getIntExtra(
                                CommonConstant.PickConst.SELECT_MODE,
                                0);
        String[] ignoreIds = new String[0];
        if (selectMode == CommonConstant.PickConst.SelectMode.MULTI.value) {
            return new SearchAndMultiPickCloudDocFragment(ignoreIds);
        } else {
            SearchAndSinglePickCloudDocFragment fragment =
                    new SearchAndSinglePickCloudDocFragment(ignoreIds);
            fragment.setOnCloudDocItemClickListener(
                    new OnCloudDocItemClickListener() {
                        @Override
                        public void onDocItemClick(String docId) {
                            ArrayList<String> selectedIds = new ArrayList<>();
                            selectedIds.add(docId);
                            Intent intent = new Intent();
                            intent.putExtra("selectedDocIds", selectedIds);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
            return fragment;
        }
    }

    /**
     * More than MAX_COUNT checked ids shows a toast and keeps the screen open. With a limit of 5,
     * six checked ids show the toast, while five return all five as selectedDocIds.
     */
    @Override
    protected void onClickConfirmButton(
            List<String> checkedIds,
            List<String> disableCheckIds,
            List<String> disableCheckAndUnRemoveIds) {
        if (checkedIds.size() > MAX_COUNT) {
            ToastUtil.showToast(getString(R.string.qf_txt_maximum_selection, MAX_COUNT));
            return;
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selectedDocIds", new ArrayList<>(checkedIds));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onClickConfirmButton(List<String> selectedIds) {

    }

    /**
     * Reads the count from PickManager, so it reflects checks made in either fragment.
     */
    @Override
    protected void updateCountView() {
        int selectedSize = PickManager.getInstance().getCheckedStaffIds().size();
        countTextView.setText(getString(R.string.rce_selected_doc_count, selectedSize));
        updateCountEnable(selectedSize);
    }

    @Override
    public void onPickStaffOverMaxLimit(int maxCount) {

    }

    /**
     * Opens the detail screen with a copy of the current checked ids and the removal flag. The
     * launcher callback handles what comes back.
     */
    @Override
    protected void onPickSummaryViewClick() {
        ArrayList<String> selectedIds = new ArrayList<>();
        selectedIds.addAll(PickManager.getInstance().getCheckedStaffIds());
        Intent intent = new Intent(this, CheckSelectedCloudDocDetailActivity.class);
        intent.putStringArrayListExtra(
                CommonConstant.ContactConst.SELECTED_STAFF_BACK, selectedIds);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, canRemove);
        launcher.launch(intent);
    }

    @Override
    protected void addSearchFragment() {
        super.addSearchFragment();
        updateActionBar(false, null, null, getString(R.string.rce_search), false);
    }

    /**
     * In SINGLE mode the summary bar is hidden after the base back handling has run.
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        if (selectMode == CommonConstant.PickConst.SelectMode.SINGLE.value) {
            hideSummaryLayout();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (selectMode == CommonConstant.PickConst.SelectMode.SINGLE.value) {
            hideSummaryLayout();
        }
    }

    /**
     * Hides the summary bar only if it is currently visible.
     */
    private void hideSummaryLayout() {
        if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
            summaryLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the right-hand text as a one-line mode toggle pinned to the parent's end, and hides
     * the confirm button. In MULTI it offers single select; otherwise it offers multi select.
     */
    private void setupModeToggleButton(int mode) {
        searchRightText.setVisibility(View.VISIBLE);
        searchRightText.setMaxLines(1);
        searchRightText.setSingleLine(true);
        if (mode == CommonConstant.PickConst.SelectMode.MULTI.value) {
            searchRightText.setText(R.string.qf_txt_single_select);
        } else {
            searchRightText.setText(R.string.qf_txt_multi_select);
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) searchRightText.getLayoutParams();
        // Relative anchors are dropped so the only position rule left is alignment to the parent's
        // end.
        layoutParams.removeRule(RelativeLayout.END_OF);
        layoutParams.removeRule(RelativeLayout.START_OF);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        searchRightText.setLayoutParams(layoutParams);
        showOrHideConfirmButton(View.GONE);
    }

    /**
     * MULTI becomes BOTH and any other mode becomes MULTI. changeMode then hands the new mode to
     * the caller and closes this screen.
     */
    @Override
    public void onRightTextClick() {
        super.onRightTextClick();
        if (selectMode == CommonConstant.PickConst.SelectMode.MULTI.value) {
            selectMode = CommonConstant.PickConst.SelectMode.BOTH.value;
        } else {
            selectMode = CommonConstant.PickConst.SelectMode.MULTI.value;
        }
        changeMode(selectMode);
    }

    /**
     * Re-reads the mode from the intent, so the fragment matches the launch mode even after the
     * field has changed. MULTI gets the multi-pick fragment. Any other mode gets a single-pick
     * fragment that returns the tapped id immediately.
     */
    @Override
    protected BaseCloudDocPickFragment onResolvePickFragment() {
        selectMode =
                getIntent()
                        .getIntExtra(
                                CommonConstant.PickConst.SELECT_MODE,
                                0);
        if (selectMode == CommonConstant.PickConst.SelectMode.MULTI.value) {
            return new CloudDocMultiPickFragment();
        } else {
            CloudDocSinglePickFragment fragment = new CloudDocSinglePickFragment();
            fragment.setOnItemClickListener(
                    new OnCloudDocItemClickListener() {
                        @Override
                        public void onDocItemClick(String docId) {
                            // Quick repeated taps on the same document are ignored, so the result
                            // is set and finish is called only once.
                            if (KeyBoardUtil.isFastDoubleClick(docId)) {
                                return;
                            }
                            ArrayList<String> selectedIds = new ArrayList<>();
                            selectedIds.add(docId);
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra(
                                    "selectedDocIds",
                                    selectedIds);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
            return fragment;
        }
    }

    /**
     * Clears the shared picker state so that a later picker starts with nothing checked.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PickManager.getInstance().clear();
    }

    /**
     * Starts the picker for a result with request code 102 and overrides the transition animation.
     * The ids go under selectedDocIds, the key initialize reads back.
     */
    public static void startSelectActivity(
            Activity activity, ArrayList<String> selectedIds, boolean canRemove, int selectMode) {
        Intent intent = new Intent(activity, SelectCloudDocActivity.class);
        intent.putExtra("selectedDocIds", selectedIds);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, canRemove);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectMode);
        activity.startActivityForResult(intent, 102);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    /**
     * Returns OK with only the new mode and no selectedDocIds, so the caller can tell a mode
     * switch apart from a finished selection.
     */
    private void changeMode(int selectMode) {
        Intent intent = new Intent();
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectMode);
        setResult(RESULT_OK, intent);
        finish();
    }
}
