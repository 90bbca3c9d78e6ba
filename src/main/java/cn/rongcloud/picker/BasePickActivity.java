/*
 * Drives a multi-select picker for staff, groups and organizations, with the selection held in the
 * shared PickManager singleton rather than in the activity. Callers launch a concrete subclass
 * through the static helpers, which pack ID lists, limit, self-check flag and origin into Intent
 * extras. On first creation setupPickManager reads those extras and starts PickManager; on
 * recreation only selfCheckFlag comes back from the saved Bundle and the existing selection is
 * reused. PickManager reports changes through PickStaffListener so the count views refresh, and
 * confirming hands the checked IDs to subclass hooks. onDestroy clears PickManager unless state
 * was saved since the last resume.
 */
package cn.rongcloud.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.rongcloud.common.ClickableHorizontalScrollView;
import cn.rongcloud.common.util.SpanUtils;
import cn.rongcloud.contact.R;
import cn.rongcloud.searchx.BaseSearchableActivity;
import cn.rongcloud.searchx.SearchSupportActivity;
import cn.rongcloud.select.CheckSelectedDetailActivity;
import cn.rongcloud.widget.GroupChatSelectedMemberLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply the pick fragment and the single-list confirm handler; the view IDs bound in
 * createApp must exist in the layout, except confirmButton1 and actionbar_parent, which may be
 * absent.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public abstract class BasePickActivity extends BaseSearchableActivity
        implements PickStaffListener,
        FragmentManager.OnBackStackChangedListener,
        SearchSupportActivity {

    // 待选中的员工列表
    public static final String INITIAL_CHECKED_STAFF_IDS = "initialCheckedStaffIds";

    // 已加入群聊的员工
    public static final String UN_CHECKABLE_STAFF_IDS = "uncheckableStaffIds";

    // 待选中的群列表
    public static final String INITIAL_CHECKED_GROUP_IDS = "initialCheckedGroupIds";

    // 已加入群聊的群列表
    public static final String UN_CHECKABLE_GROUP_IDS = "uncheckableGroupIds";

    // 待选中的组织列表
    public static final String INITIAL_CHECKED_OG_IDS = "initialCheckedOgIds";

    // 不可选的组织列表
    public static final String UN_CHECKABLE_OG_IDS = "uncheckableOgIds";

    // Maximum number of picks; when the extra is absent setupPickManager uses Integer.MAX_VALUE.
    public static final String LIMIT = "limit";

    // Carries selfCheckFlag; the value 1 makes confirm use the staff set that includes the current
    // user.
    public static final String SELF_CHECK_FLAG = "selfCheckFlag";

    public static final String PICKED_IDS = "pickedIds";
    public static final String FROM = "from";
    private PickManager pickManager;
    // Only the value 1 selects getCheckedStaffIdsIncludeSelf on confirm; the default here applies
    // on restore, while a fresh start takes the extra with fallback 0.
    private int selfCheckFlag = 1; // 自己是否可选中，默认可选中
    // Set by onSaveInstanceState and reset by resumeApp, so onDestroy can tell a recreation (keep
    // the shared selection) from a real exit (clear it).
    private boolean isSaveInstance;

    public static class PickerBuilder {
        private Class<? extends BasePickActivity> clazz;
        public PickerBuilder pickerClass() {
            return this;
        }
        public PickerBuilder limit() {
            return this;
        }
        public void pick() {

        }
    }

    public static PickerBuilder newPickerBuilder() {
        return new PickerBuilder();
    }

    // Builds the same Intent as the for-result variant and starts it without expecting a result.
    public static void startPickActivity(
            Context context,
            Class<? extends BasePickActivity> clazz,
            ArrayList<String> initialCheckedStaffIds,
            ArrayList<String> uncheckableStaffIds,
            ArrayList<String> initialCheckedGroupIds,
            ArrayList<String> uncheckableGroupIds,
            int limit,
            int selfCheckFlag,
            int from
    ) {
        Intent starter = buildStartPickIntent(context, clazz, initialCheckedStaffIds, uncheckableStaffIds, initialCheckedGroupIds, uncheckableGroupIds, limit, selfCheckFlag, from);
        context.startActivity(starter);
    }

    // The result returns to the given activity's onActivityResult under requestCode.
    public static void startPickActivityForResult(
            Activity activity,
            Class<? extends BasePickActivity> clazz,
            int requestCode,
            ArrayList<String> initialCheckedStaffIds,
            ArrayList<String> uncheckableStaffIds,
            ArrayList<String> initialCheckedGroupIds,
            ArrayList<String> uncheckableGroupIds,
            int limit,
            int selfCheckFlag,
            int from
    ) {
        Intent starter = buildStartPickIntent(activity, clazz, initialCheckedStaffIds, uncheckableStaffIds, initialCheckedGroupIds, uncheckableGroupIds, limit, selfCheckFlag, from);
        activity.startActivityForResult(starter, requestCode);
    }

    // Organization ID extras are not written here, so setupPickManager reads null for them when
    // launched through these helpers.
    private static Intent buildStartPickIntent(
            Context context,
            Class<? extends BasePickActivity> clazz,
            ArrayList<String> initialCheckedStaffIds,
            ArrayList<String> uncheckableStaffIds,
            ArrayList<String> initialCheckedGroupIds,
            ArrayList<String> uncheckableGroupIds,
            int limit ,
            int selfCheckFlag,
            int from) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(INITIAL_CHECKED_STAFF_IDS, initialCheckedStaffIds);
        intent.putExtra(UN_CHECKABLE_STAFF_IDS, uncheckableStaffIds);
        intent.putExtra(INITIAL_CHECKED_GROUP_IDS, initialCheckedGroupIds);
        intent.putExtra(UN_CHECKABLE_GROUP_IDS, uncheckableGroupIds);
        intent.putExtra(LIMIT, limit);
        intent.putExtra(SELF_CHECK_FLAG, selfCheckFlag);
        intent.putExtra(FROM, from);

        return intent;
    }


    // Shown while at least one avatar is in the selected strip and hidden when the strip empties;
    // also reset to zero translation when the keyboard toggles.
    protected CardView selectMemberBottomContainer;//底部选框容器
    private View rootView;
    private TextView tvTitleRecentContact;
    private TextView tvMemberMum;
    private ClickableHorizontalScrollView hsvMemberContainer;
    // Holds the avatars of checked items; updateMemberCount adds and removes them and checks its
    // model list to hide the container.
    private GroupChatSelectedMemberLayout llMemberContainer;
    private Button btnSure;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Root view whose bottom padding keyboardListener adjusts.
        rootView = findViewById(R.id.rootView);
        countTextView = findViewById(R.id.selectedContactsCountTextView);
        countTextView.setOnClickListener(this);
        selectMemberBottomContainer = findViewById(R.id.cardViewContainer);
        tvTitleRecentContact = findViewById(R.id.tv_title_recent_contact);
        tvMemberMum = findViewById(R.id.tv_member_num);
        hsvMemberContainer = findViewById(R.id.hsv_selected_members);
        hsvMemberContainer.setClickable(true);
        hsvMemberContainer.setOnClickListener(this);
        llMemberContainer = findViewById(R.id.ll_member_container_child);
        btnSure = findViewById(R.id.btnSure);
        btnSure.setOnClickListener(this);
        summaryLinearLayout = findViewById(R.id.summaryLinearLayout);
        confirmTextView = findViewById(R.id.confirmButton);
        confirmTextView.setOnClickListener(this);
        View confirmButton1 = findViewById(R.id.confirmButton1);
        if (confirmButton1 != null) {
            confirmButton1.setOnClickListener(this);
        }
        pickManager = PickManager.getInstance();
        // Only a fresh start reads extras and starts a new pick; on recreation PickManager still
        // holds the selection because onDestroy skipped clearing it.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            setupPickManager(intent);
        } else {
            selfCheckFlag = savedInstanceState.getInt(SELF_CHECK_FLAG, selfCheckFlag);
        }
        // Registered in both paths so a recreated instance also receives selection callbacks.
        pickManager.setPickStaffListener(this);
        if (findViewById(R.id.actionbar_parent) != null) {
            initStatusBarStyle(findViewById(R.id.actionbar_parent));
        }
        keyboardListener(rootView);
    }

    // Bound in createApp; updateCountView and updateCountEnable write to these, so subclasses must
    // not call them before createApp.
    protected LinearLayout summaryLinearLayout;
    protected TextView countTextView;
    protected TextView confirmTextView;


    @Override
    public void showOrHideConfirmButton(int visibility) {
        if (confirmTextView != null) {
            confirmTextView.setVisibility(visibility);
        }
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        this.isSaveInstance = false;
        updateCountView();
    }

    // Passed as the title to the selected-detail screen; it stays null unless a subclass assigns
    // it.
    protected String fromTitle;

    private void setupPickManager(Intent intent) {
        ArrayList<String> initialCheckedStaffIds = intent.getStringArrayListExtra(INITIAL_CHECKED_STAFF_IDS);
        ArrayList<String> uncheckableStaffIds = intent.getStringArrayListExtra(UN_CHECKABLE_STAFF_IDS);
        ArrayList<String> initialCheckedGroupIds = intent.getStringArrayListExtra(INITIAL_CHECKED_GROUP_IDS);
        ArrayList<String> uncheckableGroupIds = intent.getStringArrayListExtra(UN_CHECKABLE_GROUP_IDS);
        ArrayList<String> initialCheckedOgIds = intent.getStringArrayListExtra(INITIAL_CHECKED_OG_IDS);
        ArrayList<String> uncheckableOgIds = intent.getStringArrayListExtra(UN_CHECKABLE_OG_IDS);
        int limit = intent.getIntExtra(LIMIT, Integer.MAX_VALUE);
        // Must be set before initPickManager, which forwards the field to PickManager.startPick.
        selfCheckFlag = intent.getIntExtra(SELF_CHECK_FLAG,0);
        pickManager = PickManager.getInstance();
        initPickManager(initialCheckedStaffIds, uncheckableStaffIds,
                initialCheckedGroupIds, uncheckableGroupIds,
                initialCheckedOgIds, uncheckableOgIds,
                limit);
    }

    // Overridable hook for starting the selection; uses the current selfCheckFlag field together
    // with the given lists and limit.
    protected void initPickManager(ArrayList<String> initialChecks,
                                   List<String> uncheckableStaffIds,
                                   ArrayList<String> initialCheckedGroupIds,
                                   List<String> uncheckableGroupIds,
                                   ArrayList<String> initialCheckedOgIds,
                                   List<String> uncheckableOgIds,
                                   int limit
    ) {
        pickManager.startPick(initialChecks, uncheckableStaffIds,
                initialCheckedGroupIds, uncheckableGroupIds,
                initialCheckedOgIds, uncheckableOgIds,
                limit , selfCheckFlag);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marking the save lets onDestroy keep the shared selection for the instance that will be
        // recreated from this Bundle.
        if (outState != null) {
            outState.putInt(SELF_CHECK_FLAG, selfCheckFlag);
            this.isSaveInstance = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!this.isSaveInstance) {
            onPickManagerShutDown();
        }
    }

    // Overridable hook; clearing the singleton discards every staff, group and organization
    // selection for the next picker.
    protected void onPickManagerShutDown() {
        pickManager.clear();
    }

    @Override
    protected int onResolveContentLayout() {
        return R.layout.rce_contactx_module_pick_activity;
    }

    @Override
    protected Fragment onResolveContentFragment() {
        return onResolvePickFragment();
    }

    protected abstract Fragment onResolvePickFragment();

    @Override
    public void onPickStaff(List<String> isChecked, boolean checked) {
        Log.d(TAG, "onPickStaff: 选选选11111");
        updateCountView();
    }

    @Override
    public void onPickGroup(List<String> isChecked, boolean checked) {
        Log.d(TAG, "onPickGroup: 选选选222222");
        updateCountView();
    }

    @Override
    public void onPickOrgnization(List<String> isChecked, boolean checked) {
        updateCountView();
    }

    @Override
    public void onPickStaffOverMaxLimit(int max) {
        // Shows the limit value in a short toast; no selection state is changed here.
        Toast.makeText(this, getString(R.string.rce_pick_max_number, max), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == R.id.selectedContactsCountTextView) {
            onPickSummaryViewClick();
        } else if (id == R.id.confirmButton
                || id == R.id.confirmButton1) {
            Log.d(TAG, "onNoDoubleClick: 点击确定111");
            onClickConfirmButton();
        }else if (id == R.id.btnSure) {
            Log.d(TAG, "onNoDoubleClick: 点击确定222");
            onClickConfirmButton();
        }else if (id == R.id.hsv_selected_members) {
            Log.d(TAG, "onNoDoubleClick: 点击确定");
            onPickSummaryViewClick();
        } else {
            super.onNoDoubleClick(v);
        }
    }

    // Reads the three checked sets from PickManager, builds the tip text from their sizes and
    // passes the total on, e.g. 2 staff, 1 group, 0 organizations gives a total of 3.
    protected void updateCountView() {
        Set<String> checkedStaffIds = PickManager.getInstance().getCheckedStaffIds();
        Set<String> checkedGroupIds = PickManager.getInstance().getCheckedGroupIds();
        Set<String> checkedOrganizationIds = PickManager.getInstance().getCheckedOrganizationIds();
        int staffCount = checkedStaffIds.size();
        int groupCount = checkedGroupIds.size();
        int organizationCount = checkedOrganizationIds.size();
        countTextView.setText(PickManager.getPickTips(this, staffCount, groupCount,organizationCount));
        updateCountEnable(staffCount + groupCount + organizationCount);
    }

    protected void updateCountEnable(int pickCount) {
        // Both views are enabled and highlighted whatever the count.
        countTextView.setEnabled(true);
        confirmTextView.setEnabled(true);
        countTextView.setTextColor(getResources().getColor(R.color.rce_search_count_highlight));
        confirmTextView.setTextColor(getResources().getColor(R.color.rce_search_count_highlight));
    }

    protected void onPickSummaryViewClick() {
        startCheckedContactListActivity();
    }

    private void startCheckedContactListActivity() {

        Set<String> staffIds = pickManager.getCheckedStaffIds();
        Set<String> initialCheckedGroupIds = pickManager.getCheckedGroupIds();
        Set<String> initialCheckedOgIds= pickManager.getCheckedOrganizationIds();
        // With nothing checked in any set the click only logs; otherwise the detail screen opens
        // with copies of the three sets and an empty fourth list.
        if ((staffIds == null || staffIds.isEmpty())
        && (initialCheckedGroupIds == null || initialCheckedGroupIds.isEmpty())
        && (initialCheckedOgIds == null || initialCheckedOgIds.isEmpty())) {
            Log.d(TAG, "onNoDoubleClick: 点击确定，数据集合为空");
        }else {
            CheckSelectedDetailActivity.startSelectActivity(this, new ArrayList<>(staffIds),new ArrayList<String>(initialCheckedGroupIds),new ArrayList<String>(initialCheckedOgIds),new ArrayList<String>(), fromTitle,true);
        }
    }

    protected abstract void onClickConfirmButton(List<String> list);

    // Optional hook receiving staff, group and organization IDs separately; it runs before the
    // single-list hook.
    protected void onClickConfirmButton(List<String> staffIds, List<String> initialCheckedGroupIds, List<String> initialCheckedOgIds) {
    }

    @SuppressWarnings("unused")
    public void onClickConfirmButton() {
        Set<String> staffSet;
        if (selfCheckFlag == 1){
            staffSet = pickManager.getCheckedStaffIdsIncludeSelf();
        }else {
            staffSet = pickManager.getCheckedStaffIds();
        }
        List<String> pickedIds = new ArrayList<>();
        Set<String> groupSet = pickManager.getCheckedGroupIds();
        List<String> staffList = new ArrayList<>(staffSet);
        List<String> checkedGroupIds = new ArrayList<>(groupSet);
        Set<String> organizationSet = pickManager.getCheckedOrganizationIds();
        onClickConfirmButton(staffList,checkedGroupIds, new ArrayList<>(organizationSet));
        pickedIds.addAll(staffList);
        pickedIds.addAll(checkedGroupIds);
        onClickConfirmButton(pickedIds);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from request 101 triggers the same confirm path as the buttons.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            onClickConfirmButton();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public int getSelfCheckFlag() {
        return selfCheckFlag;
    }

    // 更新成员数量
    public void updateMemberCount(Object checkModel, boolean checked) {
        // A null model changes nothing, not even the count text.
        if (checkModel == null) {
            return;
        }
        if (checked) {
            //添加头像
            if (selectMemberBottomContainer.getVisibility() == View.GONE) {
                selectMemberBottomContainer.setVisibility(View.VISIBLE);
            }
            llMemberContainer.addAvatar(checkModel);
            scrollToRightSmooth(hsvMemberContainer);
        } else {
            if (selectMemberBottomContainer.getVisibility() == View.VISIBLE) {
                // Captured before removal because removing an avatar shrinks the strip and can
                // make the scroll position jump.
                int currentScrollX = hsvMemberContainer.getScrollX();
                // 移除头像
                llMemberContainer.removeAvatar(checkModel);
                // 等布局完成后再恢复
                restoreScrollAfterRemove(hsvMemberContainer,currentScrollX);
                if (llMemberContainer.getRecentContactModelList().isEmpty()) {
                    selectMemberBottomContainer.setVisibility(View.GONE);
                }
            }
        }
        // Runs for both checks and unchecks so the search bar highlight and the count text follow
        // every change.
        setSearchBarViewContentHighLight();
        updateMemberCountView();
    }


    // Builds a spanned label followed by each nonzero count in the highlight color plus its unit
    // text; the "、 " separator is used only when an earlier count was shown. Example: 0 staff, 2
    // groups, 1 organization gives the label, " 2" and the group unit, then "、 1" and the
    // organization unit.
    protected void updateMemberCountView() {
        Set<String> checkedStaffIds = PickManager.getInstance().getCheckedStaffIds();
        Set<String> checkedGroupIds = PickManager.getInstance().getCheckedGroupIds();
        Set<String> checkedOrganizationIds = PickManager.getInstance().getCheckedOrganizationIds();
        int staffCount = checkedStaffIds.size();
        int groupCount = checkedGroupIds.size();
        int organizationCount = checkedOrganizationIds.size();
        SpanUtils mSpanUtils = SpanUtils.with(tvMemberMum)
                .append(getString(R.string.qf_txt_selected))
                .setForegroundColor(Color.parseColor("#2c2c2e"));
        if (staffCount > 0) {
            mSpanUtils.append(" " + staffCount)
                    .setForegroundColor(Color.parseColor("#0088ff"))
                    .append(getString(R.string.rce_select_people))
                    .setForegroundColor(Color.parseColor("#2c2c2e"));
        }
        if (groupCount > 0) {
            mSpanUtils.append(staffCount > 0 ? "、 " + groupCount : " " + groupCount)
                    .setForegroundColor(Color.parseColor("#0088ff"))
                    .append(getString(R.string.rce_select_group))
                    .setForegroundColor(Color.parseColor("#2c2c2e"));
        }
        if (organizationCount > 0) {
            mSpanUtils.append(staffCount > 0 || groupCount > 0 ? "、 " + organizationCount : " " + organizationCount)
                    .setForegroundColor(Color.parseColor("#0088ff"))
                    .append(getString(R.string.rce_select_organization))
                    .setForegroundColor(Color.parseColor("#2c2c2e"));
        }
        // Applies the built text to tvMemberMum; without this the spans are never shown.
        mSpanUtils.create();
    }

    private void scrollToRightSmooth(HorizontalScrollView scrollView) {
        if (scrollView == null || scrollView.getChildCount() == 0) return;
        // Posted so the measurement runs after the new avatar is laid out; e.g. child width 900 in
        // a 600-wide view scrolls to 300, and a narrower child scrolls to 0.
        scrollView.post(() -> {
            View child = scrollView.getChildAt(0);
            int maxScrollX = child.getWidth() - scrollView.getWidth();
            scrollView.smoothScrollTo(Math.max(maxScrollX, 0), 0);
        });
    }

    /**
     * 删除头像后恢复发生突变的滚动位置
     *
     * @param scrollView 横向滚动条控件
     * @param lastScrollX 删除头像之前的滚动条x轴位置
     */
    private void restoreScrollAfterRemove(HorizontalScrollView scrollView, int lastScrollX) {
        if (scrollView == null || scrollView.getChildCount() == 0) return;
        scrollView.post(() -> {
            View child = scrollView.getChildAt(0);
            int maxScrollX = child.getWidth() - scrollView.getWidth();
            // Clamps the old position into 0 to maxScrollX; e.g. old 400, child 800, view 600
            // restores 200, and a child narrower than the view gives 0.
            int targetX = Math.max(Math.min(Math.max(lastScrollX, 0), maxScrollX), 0);
            scrollView.scrollTo(targetX, 0);
        });
    }
    // Compared with each new insets pass so padding changes only when visibility flips.
    private boolean lastKeyboardVisible = false; // 记录键盘状态
    /**
     * 监听键盘变化
     * @param root 需要根据键盘高度调整底部内边距的根布局
     */
    private void keyboardListener(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navigationBarHeight =insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // Subtracts the navigation bar so padding covers only the keyboard, e.g. IME 900 and
            // nav bar 120 gives 780, floored at 0.
            int actualKeyboardHeight = Math.max(0, imeHeight - navigationBarHeight);
            boolean currentVisible = actualKeyboardHeight > 0;
            // 只在键盘状态变化时更新
            if (currentVisible != lastKeyboardVisible) {
                lastKeyboardVisible = currentVisible;
                if (currentVisible) {
                    Log.d(TAG, "keyboardListener: 键盘弹出:" + actualKeyboardHeight);
                } else {
                    Log.d(TAG, "keyboardListener: 键盘收起:" + actualKeyboardHeight);
                }
                selectMemberBottomContainer.setTranslationY(0);
                v.setPadding( v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), actualKeyboardHeight );
            }
            // The insets are returned unchanged so child views still receive them.
            return insets;
        });

        // 强制初始化时也触发一次
        ViewCompat.requestApplyInsets(root);
    }
}
