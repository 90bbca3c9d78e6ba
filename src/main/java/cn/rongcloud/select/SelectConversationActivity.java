/*
 * Runs a picker screen for choosing staff members and groups, then hands the choice back to the
 * caller. At creation it reads the launch extras, sorts the preselected and excluded ids into
 * robot, group and staff lists, and seeds the shared PickManager singleton with them. The single-
 * or multi-pick list and search fragments are chosen from the SELECT_MODE extra. A selection
 * leaves through the result intent, or through the handledBack hook, depending on selectBackMode.
 * PickManager state is read again when the summary or result callback runs, and it is cleared in
 * onDestroy, so its contents last only as long as this activity.
 */
package cn.rongcloud.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnConversationItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.select.search.SearchAndMultiPickConversationFragment;
import cn.rongcloud.select.search.SearchAndSinglePickConversationFragment;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.PromptDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择联系人或群组
 */
public class SelectConversationActivity extends BasePickActivity {
    private static final String TAG = SelectConversationActivity.class.getSimpleName();
    /**
     * Starts as SINGLE and is replaced by the SELECT_MODE extra; onRightTextClick also changes it
     * before it is sent back through changeMode.
     */
    private CommonConstant.PickConst.SelectMode selectMode = CommonConstant.PickConst.SelectMode.SINGLE;
    /**
     * Forwarded to CheckSelectedDetailActivity by onPickSummaryViewClick.
     */
    private boolean canRemove = false;
    /**
     * When true, the current user's id is not passed as disabled to the search fragment, and it
     * feeds the last argument given to startPick.
     */
    private boolean containsMe = false;
    /**
     * Decides the shape of the returned result: three id lists for CONVERSATION, the handledBack
     * hook for STAFF, and a single "selectedContactIds" list from the item click listeners.
     */
    private int selectBackMode;

    /**
     * Registered in initialize and launched from onPickSummaryViewClick.
     */
    private ActivityResultLauncher<Intent> launcher;
    public int unFold = 0;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The base class must set up its views first, because the action bar and search widgets
        // used below come from it.
        super.createApp(savedInstanceState);
        if (findViewById(R.id.actionbar) != null) {
            initStatusBarStyle(findViewById(R.id.actionbar));
        }
        // Reports an analytics event each time the page is created, before the extras are read.
        RadarUtils.getInstance().onEventVersion2("click_searchBar", "from-contactSelect", "staff");
        initialize();
    }

    @Override
    protected void initStatusBarStyle(View titleBarView) {
        // Colors the status and navigation bars and pads the title bar below the status bar;
        // autoDarkModeEnable switches the status bar icon color when the chosen color is light.
        ImmersionBar.with(this)
                .statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(titleBarView)
                .init();
    }

    private void initialize() {

        Intent intent = getIntent();
        if (intent != null) {
            int select_mode = intent.getIntExtra(CommonConstant.PickConst.SELECT_MODE, 0);
            // The extra is used as an index into values(), so it must lie between 0 and the enum
            // size minus one, or this throws.
            selectMode = CommonConstant.PickConst.SelectMode.values()[select_mode];
            canRemove = intent.getBooleanExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, false);
            containsMe = intent.getBooleanExtra("selectedContactContainsMe", false);
            // When no back mode is given, the default is the integer value of SelectMode.BOTH.
            selectBackMode = intent.getIntExtra(CommonConstant.PickConst.SELECT_BACK_MODE,
                    CommonConstant.PickConst.SelectMode.BOTH.value);
            fromTitle = intent.getStringExtra("origin_title");
            unFold = intent.getIntExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, 0);
            ArrayList<String> selectedContactIds = intent.getStringArrayListExtra(
                    "selectedContactIds");
            ArrayList<String> unSelectedContactIds = intent.getStringArrayListExtra(
                    "unSelectedContactIds");

            // PickManager is seeded only when a preselected list is passed; an empty list still
            // seeds it with empty lists.
            if (selectedContactIds != null) {
                int max = 5000;

                // Copies are made so the caller's lists in the intent are never iterated or
                // changed directly.
                ArrayList<String> showSelectedIds = new ArrayList<>(selectedContactIds);
                ArrayList<String> showUnSelectedIds = unSelectedContactIds != null
                        ? new ArrayList<>(unSelectedContactIds) : new ArrayList<>();

                ArrayList<String> showSelectedRobotIds = new ArrayList<>();
                ArrayList<String> showSelectedStaffIds = new ArrayList<>();
                ArrayList<String> showSelectedGroupIds = new ArrayList<>();

                ArrayList<String> showUnSelectedRobotIds = new ArrayList<>();
                ArrayList<String> showUnSelectedStaffIds = new ArrayList<>();
                ArrayList<String> showUnSelectedGroupIds = new ArrayList<>();
                if (showSelectedIds.size() > 0) {
                    Iterator<String> selectIterator = showSelectedIds.iterator();
                    while (selectIterator.hasNext()) {
                        String id = selectIterator.next();
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        // The robot test comes first, so an id equal to the file-transfer robot id
                        // goes to the robot list whatever its prefix. For example, ["", "MDEP1",
                        // "MDOG2", "u3"] gives robot [MDEP1], group [MDOG2] and staff [u3], and
                        // the empty entry is skipped.
                        if (TextUtils.equals(FeatureConfigManager
                                .getInstance()
                                .getFileTransferRobotId(), id) || id.startsWith(
                                "MDEP")) {
                            showSelectedRobotIds.add(id);
                        } else if (id.startsWith("MDOG") || id.startsWith("QFin")) {
                            showSelectedGroupIds.add(id);
                        } else {
                            showSelectedStaffIds.add(id);
                        }
                    }
                }

                if (showUnSelectedIds.size() > 0) {
                    Iterator<String> unSelectIterator = showUnSelectedIds.iterator();
                    while (unSelectIterator.hasNext()) {
                        String id = unSelectIterator.next();
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        // Same sorting rule as the selected ids, applied to the ids passed as
                        // unselected.
                        if (TextUtils.equals(FeatureConfigManager
                                .getInstance()
                                .getFileTransferRobotId(), id) || id.startsWith(
                                "MDEP")) {
                            showUnSelectedRobotIds.add(id);
                        } else if (id.startsWith("MDOG") || id.startsWith("QFin")) {
                            showUnSelectedGroupIds.add(id);
                        } else {
                            showUnSelectedStaffIds.add(id);
                        }
                    }
                }
                // Current user id, used only to pick the last startPick argument.
                String cid = CacheTask.getInstance().getUserId();
                // The last argument is 2 when containsMe is true and the current user's id is not
                // in the selected robot list, and 1 otherwise. For example, containsMe true with
                // robot list [MDEP1] and user u1 gives 2, while containsMe false always gives 1.
                // The limit passed is 5000.
                PickManager.getInstance().startPick(showSelectedRobotIds,
                        showUnSelectedRobotIds,
                        showSelectedStaffIds,
                        showUnSelectedStaffIds,
                        showSelectedGroupIds,
                        showUnSelectedGroupIds,
                        max,
                        containsMe && !showSelectedRobotIds.contains(cid) ? 2 : 1);
            }

        }
        // Uses the caller's origin_title when it is non-empty, otherwise the default
        // select-conversation title.
        updateActionBar(false, null, null, !TextUtils.isEmpty(fromTitle) ? fromTitle : getString(
                R.string.qf_txt_select_conversation), false);

        // Only BOTH mode offers the toggle button at first; its label invites switching to
        // multi-select.
        if (selectMode == CommonConstant.PickConst.SelectMode.BOTH) {
            searchRightText.setVisibility(View.VISIBLE);
            searchRightText.setText(R.string.qf_txt_multi_select);
        }
        //此处在关闭二级以上页面之后，会收到回调事件
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.d(TAG, "onActivityResult:registerForActivityResult ");
                        // Only a RESULT_OK with a data intent changes the picks; a cancel leaves
                        // PickManager as it was.
                        if (result.getResultCode() == Activity.RESULT_OK) {

                            Intent data = result.getData();
                            if (data != null) {
                                // Combines the currently checked staff and group ids so both kinds
                                // can be matched against the returned removal list.
                                List<String> ids = new ArrayList<>();
                                ids.addAll(PickManager.getInstance().getCheckedStaffIds());
                                ids.addAll(PickManager.getInstance().getCheckedGroupIds());
                                //在二级以上取消勾选的人
                                List<String> removeIds = data.getStringArrayListExtra(
                                        CommonConstant.ContactConst.SELECTED_REMOVE_BACK);
                                // The returned intent is expected to carry the
                                // SELECTED_REMOVE_BACK list, since contains is called on it for
                                // every checked id. Iterator.remove is used so the list can shrink
                                // during the loop.
                                for (Iterator<String> iter = ids.iterator(); iter.hasNext(); ) {
                                    String id = iter.next();
                                    if (removeIds.contains(id)) {
                                        iter.remove();
                                        // A removed id is unchecked as staff if cached staff info
                                        // exists, otherwise as a group if the group is found in
                                        // the database; an id that matches neither stays checked
                                        // in PickManager.
                                        if (UserDataCacheManager.getInstance().getStaffInfo(id) != null) {
                                            PickManager.getInstance().checkStaff(id, false);
                                        } else {
                                            //群组
                                            if (GroupTask.getInstance()
                                                    .getGroupInfoFromDbWithMember(id, false) != null) {
                                                PickManager.getInstance().checkGroup(id, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected BaseSearchCenterFragment onResolveSearchFragment() {
        // Reads the extras straight from the intent instead of relying on the fields set in
        // initialize, with the same index rule for values().
        int intSelectMode = getIntent().getIntExtra(CommonConstant.PickConst.SELECT_MODE, 0);
        selectMode = CommonConstant.PickConst.SelectMode.values()[intSelectMode];
        containsMe = getIntent().getBooleanExtra("selectedContactContainsMe", false);
        String[] disableDefaultId = new String[0];
        if (!containsMe) {
            // Without containsMe, the current user's id is handed to the search fragment as the
            // disabled id.
            disableDefaultId = new String[]{CacheManager.getInstance().getUserId()};
        }

        if (selectMode == CommonConstant.PickConst.SelectMode.MULTI) {
            //支持多选
            return SearchAndMultiPickConversationFragment.newInstance(disableDefaultId);
        } else {
            //支持单选
            SearchAndSinglePickConversationFragment singleSearchFragment = SearchAndSinglePickConversationFragment.newInstance(
                    disableDefaultId);
            // Only the single-pick search fragment gets click handling here; a tap finishes the
            // selection at once.
            singleSearchFragment.setOnStaffItemClickListener(new OnStaffItemClickListener() {
                @Override
                public void onStaffItemClick(String staffId, String staffName) {
                    ArrayList<String> staffList = new ArrayList<>();
                    staffList.add(staffId);
                    // Back mode 2 returns the single staff id under "selectedContactIds" and
                    // closes the page; any other mode passes an empty group list and the staff
                    // list to handledBack.
                    if (selectBackMode == 2) {
                        Intent intent = new Intent();
                        intent.putExtra("selectedContactIds", staffList);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        handledBack(new ArrayList<>(), staffList);
                    }

                }

                @Override
                public void onGroupItemClick(String groupId, String groupName) {
                    ArrayList<String> groupList = new ArrayList<>();
                    groupList.add(groupId);
                    // Same rule as for staff, but the id goes into the group list given to
                    // handledBack.
                    if (selectBackMode == 2) {
                        Intent intent = new Intent();
                        intent.putExtra("selectedContactIds", groupList);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        handledBack(groupList, new ArrayList<>());
                    }

                }
            });
            return singleSearchFragment;
        }
    }

    /**
     * 点击确定
     */
    @Override
    protected void onClickConfirmButton(List<String> staffs, List<String> groups, List<String> depts) {
        Log.d(TAG, "onClickConfirmButton: 点击确定:" + GsonUtil.getInstance().objToJson(staffs));
        // Copies into ArrayList because putStringArrayListExtra needs that type, and the copies
        // are what the dialog callback later captures.
        ArrayList<String> groupIds = new ArrayList<>(groups);
        ArrayList<String> staffIds = new ArrayList<>(staffs);
        ArrayList<String> deptIds = new ArrayList<>(depts);

        // When the warning dialog is shown, returning is deferred to its positive button;
        // otherwise the result goes back at once.
        boolean isWarning = onWarningDialog(groupIds, staffIds, deptIds);
        if (!isWarning) {
            onHandleBack(groupIds, staffIds, deptIds);
        }
    }

    /**
     * Produces the result for the two known back modes; any other selectBackMode value makes this
     * a no-op and the page stays open.
     */
    public void onHandleBack(ArrayList<String> groupIds, ArrayList<String> staffIds, ArrayList<String> deptIds) {
        if (selectBackMode == CommonConstant.PickConst.SelectBackMode.CONVERSATION.value) {
            //群组，用户
            Intent intent = new Intent();
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK, groupIds);
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, staffIds);
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_ORGNIZATION_BACK, deptIds);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (selectBackMode == CommonConstant.PickConst.SelectBackMode.STAFF.value) {
            Log.d(TAG, "onHandleBack: 点击确定SelectBackMode.STAFF");
            //人
            handledBack(groupIds, staffIds);
        }
    }

    /**
     * Returns true only when a confirmation dialog was shown, and false when there are no groups
     * or none of them is flagged by shouldGroupFilter with a non-empty cached name.
     */
    public boolean onWarningDialog(ArrayList<String> groupIds, ArrayList<String> staffIds,
            ArrayList<String> deptIds) {
        if (groupIds.size() == 0) {
            Log.d(TAG, "onWarningDialog: 点击确定groupIds.size() == 0");
            return false;
        }
        ArrayList<String> filteredGroupNames = new ArrayList<>();
        for (String groupId : groupIds) {
            // Only groups flagged by shouldGroupFilter are named in the warning; flagged groups
            // with no cached info or an empty name are left out of the message.
            if (CommonExtendDataUtil.getInstance().shouldGroupFilter(groupId)) {
                GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(groupId);
                if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getName())) {
                    filteredGroupNames.add(groupInfo.getName());
                }
            }
        }

        if (filteredGroupNames.size() == 0) {
            Log.d(TAG, "onWarningDialog: 点击确定filteredGroupNames.size() == 0");
            return false;
        }
        // The message is the prefix, then each name wrapped in the quote mark, then the suffix.
        // For names A and B the middle part reads “A““B“.
        String message = getString(R.string.qf_txt_current_operation_includes);
        for (String groupName : filteredGroupNames) {
            message += "“";
            message += groupName;
            message += "“";
        }
        message += getString(R.string.rce_all_staffs_to_avoid_operate_error_please_confirm);
        DialogUtils.confirm(SelectConversationActivity.this, "", message, new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // Confirming completes the return with the same lists; the negative button does
                // nothing, so the user stays on the picker.
                onHandleBack(groupIds, staffIds, deptIds);
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        }).show();
        return true;
    }


    @Override
    protected void onPickSummaryViewClick() {
        ArrayList<String> checkedStaffIds = new ArrayList<>();
        ArrayList<String> checkedGroupIds = new ArrayList<>();
        ArrayList<String> checkedDepIds = new ArrayList<>();

        // Takes snapshots of the current PickManager selection, so later changes in PickManager do
        // not alter what the detail page receives.
        checkedGroupIds.addAll(PickManager.getInstance().getCheckedGroupIds());
        checkedStaffIds.addAll(PickManager.getInstance().getCheckedStaffIds());
        checkedDepIds.addAll(PickManager.getInstance().getCheckedOrganizationIds());

        Intent intent = new Intent(SelectConversationActivity.this, CheckSelectedDetailActivity.class);
        intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, checkedStaffIds);
        intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK, checkedGroupIds);
        intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_ORGNIZATION_BACK, checkedDepIds);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, canRemove);

        // The detail page is launched and then this activity is finished right away.
        launcher.launch(intent);
        finish();
    }

    /**
     * 跳转到搜索页
     */
    @Override
    protected void addSearchFragment() {
        // After the base class adds the search fragment, the title switches to the search label.
        super.addSearchFragment();
        //更新标题
        updateActionBar(false, null, null, getString(R.string.rce_search), false);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // In SINGLE mode, going back also hides the selected-items summary if it is showing.
        if (selectMode == CommonConstant.PickConst.SelectMode.SINGLE) {
            //单选隐藏已选布局
            hideSummaryLayout();
        }
    }

    @Override
    public void onBackPressed() {
        // Same summary hiding as onBackClick, for the system back key.
        super.onBackPressed();
        if (selectMode == CommonConstant.PickConst.SelectMode.SINGLE) {
            //单选隐藏已选布局
            hideSummaryLayout();
        }
    }

    /**
     * 单选隐藏已选布局
     */
    private void hideSummaryLayout() {
        // Changes the view only when it is visible, so repeated calls are harmless.
        if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
            summaryLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 右上角按钮的点击
     */
    @Override
    public void onRightTextClick() {
        super.onRightTextClick();
        // Toggles between MULTI and BOTH and sets the button label to the other choice; the new
        // mode then ends this page through changeMode.
        if (selectMode == CommonConstant.PickConst.SelectMode.MULTI) {
            //单选模式
            selectMode = CommonConstant.PickConst.SelectMode.BOTH;
            searchRightText.setText(R.string.qf_txt_single_select);
        } else {
            searchRightText.setText(R.string.qf_txt_multi_select);
            selectMode = CommonConstant.PickConst.SelectMode.MULTI;
        }
        //切换模式
        changeMode(selectMode);
    }

    @Override
    protected BaseConversationPickFragment onResolvePickFragment() {
        // Here the fallback when the extra is missing is SINGLE.value, not 0 as in the other
        // readers; the result is still used as an index into values().
        int intSelectMode = getIntent().getIntExtra(CommonConstant.PickConst.SELECT_MODE,
                CommonConstant.PickConst.SelectMode.SINGLE.value);
        selectMode = CommonConstant.PickConst.SelectMode.values()[intSelectMode];
        // MULTI gets the multi-pick list with no click listener; every other mode gets the
        // single-pick list wired to onConversationItemClickListener.
        if (selectMode == CommonConstant.PickConst.SelectMode.MULTI) {
            //多选
            return new ConversationMultiPickFragment();
        } else {
            //单选
            ConversationSinglePickFragment singlePickFragment = new ConversationSinglePickFragment();
            singlePickFragment.setOnConversationItemClickListener(onConversationItemClickListener);
            return singlePickFragment;
        }
    }

    /**
     * Handles a tap in the single-pick conversation list. Group and private conversations are
     * routed by type, and any other conversation type is ignored.
     */
    private OnConversationItemClickListener onConversationItemClickListener = new OnConversationItemClickListener() {
        @Override
        public void onConversationItemClick(String id, Conversation.ConversationType conversationType, String name) {
            ArrayList<String> list = new ArrayList<>();
            list.add(id);
            if (conversationType == Conversation.ConversationType.GROUP) {
                // In CONVERSATION back mode the single id is returned under "selectedContactIds"
                // and the page closes; otherwise the id goes to handledBack as a group.
                if (selectBackMode == CommonConstant.PickConst.SelectBackMode.CONVERSATION.value) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("selectedContactIds", list);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    handledBack(list, new ArrayList<>());
                }
            } else if (conversationType == Conversation.ConversationType.PRIVATE) {
                // Same rule for private chats, but the id goes to handledBack as a staff id.
                if (selectBackMode == CommonConstant.PickConst.SelectBackMode.CONVERSATION.value) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("selectedContactIds", list);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    handledBack(new ArrayList<>(), list);
                }
            }
        }
    };

    /**
     * Receives the group and staff ids in the non-conversation back paths; here it does nothing
     * and returns false, and a subclass can override it.
     */
    protected boolean handledBack(ArrayList<String> groupIds, ArrayList<String> staffIds) {
        return false;
    }

    /**
     * 切换更新数据
     */
    private void changeMode(CommonConstant.PickConst.SelectMode selectMode) {
        // Returns only the new SELECT_MODE value with RESULT_OK and closes, so the caller can
        // reopen the picker in that mode.
        Intent intent = new Intent();
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectMode.value);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onClickConfirmButton(List<String> ids) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // PickManager is a shared singleton, so it is cleared here to keep one picking session's
        // checks and lists out of the next.
        PickManager.getInstance().clear();
    }

    /**
     * 通过该方式打开的页面，需要重写onActivityResult
     * activity.startActivityForResult(intent, 102);
     */
    public static void startSelectActivity(Activity activity, ArrayList<String> selectedContactIds, ArrayList<String> unSelectedContactIds, boolean containsMe, CommonConstant.PickConst.SelectMode selectMode) {
        // Starts SelectStaffActivity with request code 102, removal allowed and CONVERSATION back
        // mode; the caller receives the result in its own onActivityResult.
        Intent intent = new Intent(activity, SelectStaffActivity.class);
        intent.putExtra("selectedContactIds", selectedContactIds);
        intent.putExtra("unSelectedContactIds", unSelectedContactIds);
        intent.putExtra("selectedContactContainsMe", containsMe);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectMode.value);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.CONVERSATION.value);
        activity.startActivityForResult(intent, 102);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }


    /**
     * 通过该方式打开的页面，需要重写onActivityResult
     * activity.startActivityForResult(intent, 102);
     */
    public static void startSelectActivity(Activity activity, ArrayList<String> selectedContactIds, ArrayList<String> unSelectedContactIds, boolean containsMe, int maxSize, CommonConstant.PickConst.SelectMode selectMode) {
        // Same launch as the other overload, plus maxSize under the "selectedPeopleNumValid" key.
        Intent intent = new Intent(activity, SelectStaffActivity.class);
        intent.putExtra("selectedContactIds", selectedContactIds);
        intent.putExtra("unSelectedContactIds", unSelectedContactIds);
        intent.putExtra("selectedContactContainsMe", containsMe);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectMode.value);
        intent.putExtra("selectedPeopleNumValid", maxSize);

        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.CONVERSATION.value);
        activity.startActivityForResult(intent, 102);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    @Override
    public void onPickStaffOverMaxLimit(int max) {

    }
}
