/*
 * Lets the user pick group members to add to the group's mute blacklist or whitelist, or to remove
 * from it, and then sends the change. The list type and a removal flag come from intent extras.
 * Group info loads through a callback and members load from the local database. Once both are set,
 * isDataReady sorts members by mute status and handleData chooses which of them the inherited list
 * shows. The picked ids are kept in checkedList, which drives the check marks, the select-all box,
 * the bottom bars and the final request; a review screen can drop ids from it.
 */
package cn.rongcloud.group.search.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.group.search.adapters.RemovedMembersRecyclerAdapter;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.widget.LoadingDialog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupMemberMuteInfo;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.MemberMuteStatusType;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the chip adapter's listener so that taps on the horizontal bar of picked members come
 * back through onRemoveRecycleItemClick.
 */
public class GroupMemberListMuteActivity extends GroupMemberListActivity implements RemovedMembersRecyclerAdapter.RemoveRecycleItemClickListener {
    private static final String TAG = GroupMemberListMuteActivity.class.getCanonicalName();

    /**
     * Request code for the review screen; onActivityResult matches it before pruning checkedList.
     */
    private static final int GROUP_REMOVE_MEMBER = 0;
    private View topSelectAllLayout;
    private ImageView checkAllBox;
    private TextView selectCountButton;
    private TextView confirmButton;
    private View bottomRecyclerConfirmLayout;
    private TextView deletConfirm;
    private View bottomSummaryConfirmLayout;
    /**
     * Ids the user has ticked here; every count, check mark, chip and the final mute request are
     * derived from it.
     */
    private ArrayList<String> checkedList = new ArrayList<>();
    private String groupId;
    private GroupInfo mGroupInfoTemp;
    private List<GroupMemberInfo> memberTemp;
    private String title;
    private RemovedMembersRecyclerAdapter removeMembersRecyclerAdapter;
    /**
     * The list last handed to onDataReady; select-all and checkSelections measure against it, so
     * it is empty until the data is ready.
     */
    private List<GroupMemberInfo> mCurrentAllData = new ArrayList<>();
    private int curSelState = 0; // 0 = selectNone, 1 = selectPart, 2 = selectAll
    /**
     * Compared with MemberMuteStatusType values and is 0 when the extra is absent.
     */
    private int type;
    /**
     * In add mode, these hold the ids already on the chosen list when the screen opened. Such rows
     * show UN_CHECKABLE and taps on them are ignored. Both lists stay empty in removal mode.
     */
    private ArrayList<String> defBlackCheckedList = new ArrayList<>();
    private ArrayList<String> defWhiteCheckedList = new ArrayList<>();
    /**
     * True when members are taken off the list and reset to NORMAL, false when they are added to
     * it.
     */
    private boolean isRemoved;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);

        Intent intent = getIntent();
        groupId = getTargetId();
        type = intent.getIntExtra(CommonConstant.ContactConst.GROUP_MUTE_TYPE, 0);
        isRemoved = intent.getBooleanExtra(CommonConstant.ContactConst.REMOVED, false);
        initView();
        initData();
    }

    private void initView() {
        topSelectAllLayout = findViewById(R.id.membersSelectAll);
        bottomSummaryConfirmLayout = findViewById(R.id.layoutSummaryMember);
        bottomRecyclerConfirmLayout = findViewById(R.id.tag_relative_layout_container);
        checkAllBox = findViewById(R.id.selectAllCheckBox);
        selectCountButton = findViewById(R.id.selectedCountTextView);
        deletConfirm = findViewById(R.id.tag_delete_container);
        confirmButton = findViewById(R.id.confirmButton);
        topSelectAllLayout.setOnClickListener(this);
        selectCountButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        deletConfirm.setOnClickListener(this);
        checkAllBox.setOnClickListener(this);
        findViewById(R.id.tv_select_all).setOnClickListener(this);
        showOrHideConfirmButton(View.VISIBLE);
        initRemovedMemberRecycler();
        // Runs before any data arrives; checkedList and mCurrentAllData start empty, so the box
        // shows none and both bottom bars are hidden.
        updateSummary();
    }

    private void initData() {
        // isDataReady is called from this callback and again after the database read, and it acts
        // only once both values are set. The title shows the member count from group info.
        GroupTask.getInstance().getGroupInfo(getTargetId(),new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                mGroupInfoTemp = groupInfo;
                title = String.format(getString(R.string.rce_group_members_number), mGroupInfoTemp.getMemberCnt());
                updateActionBar(false, null, null,title, false);
                isDataReady();
            }
        });
        // initCheckedList must follow this read because it iterates memberTemp.
        memberTemp = GroupTask.getInstance().getGroupMembersFromDb(getTargetId());
        initCheckedList();
        isDataReady();
    }

    /**
     * Only in add mode, this records members already on the chosen list. Example: adding to the
     * blacklist with A as MUTE_BLACKLIST and B as NORMAL stores only A, so A's row is locked.
     */
    private void initCheckedList() {
        if (!isRemoved && type == MemberMuteStatusType.BLACK.getValue()) {
            for (GroupMemberInfo memberInfo : memberTemp) {
                if (memberInfo.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_BLACKLIST) {
                    defBlackCheckedList.add(memberInfo.getMemberId());
                }
            }
        }

        if (!isRemoved && type == MemberMuteStatusType.WHITE.getValue()) {
            for (GroupMemberInfo memberInfo : memberTemp) {
                if (memberInfo.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_WHITELIST) {
                    defWhiteCheckedList.add(memberInfo.getMemberId());
                }
            }
        }
    }

    /**
     * Example: with group mute on, members A as MUTE_WHITELIST, B as NORMAL and C as
     * MUTE_BLACKLIST give a whitelist of [A] and a blacklist of [B, C]. A NORMAL member counts as
     * muted while the whole group is muted. Members with any other status go to neither list.
     */
    private void isDataReady() {
        if (mGroupInfoTemp != null && memberTemp != null) {
            List<GroupMemberInfo> whiteList = new ArrayList<>();
            List<GroupMemberInfo> blackList = new ArrayList<>();
            for (GroupMemberInfo group : memberTemp) {
                if (group.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_BLACKLIST) {
                    blackList.add(group);
                } else if (group.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_WHITELIST) {
                    whiteList.add(group);
                } else if (group.getMemberMuteStatus() == GroupMemberMuteStatus.NORMAL) {
                    if (mGroupInfoTemp.getGroupMuteStatus() == GroupMuteStatus.MUTE_ON) {
                        blackList.add(group);
                    }
                }
            }
            onDataReady(mGroupInfoTemp, handleData(memberTemp, whiteList, blackList));
        }
    }

    /**
     * When isSelected() is true, add mode shows every member and first removes the already-listed
     * ones from checkedList, while removal mode shows only the current list. Otherwise only the
     * list matching type is shown. A type matching neither value gives an empty list. The result
     * also becomes mCurrentAllData.
     */
    private List<GroupMemberInfo> handleData(List<GroupMemberInfo> allData, List<GroupMemberInfo> whiteList, List<GroupMemberInfo> blackList) {
        List<GroupMemberInfo> groupMemberInfos = new ArrayList<>();
        if (isSelected()) {
            if (type == MemberMuteStatusType.BLACK.getValue()) {
                if (!isRemoved) {
                    initUnCheckableList(blackList);
                    groupMemberInfos = allData;
                } else {
                    groupMemberInfos = blackList;
                }
            } else if (type == MemberMuteStatusType.WHITE.getValue()) {
                if (isRemoved) {
                    groupMemberInfos = whiteList;
                } else {
                    initUnCheckableList(whiteList);
                    groupMemberInfos = allData;
                }
            }
        } else {
            if (type == MemberMuteStatusType.BLACK.getValue()) {
                groupMemberInfos = blackList;
            } else if (type == MemberMuteStatusType.WHITE.getValue()) {
                groupMemberInfos = whiteList;
            }
        }
        mCurrentAllData = groupMemberInfos;
        return groupMemberInfos;
    }

    /**
     * Drops each id in data from checkedList so that members already on the target list cannot
     * stay picked for adding; null entries are skipped.
     */
    private void initUnCheckableList(List<GroupMemberInfo> data) {
        for (GroupMemberInfo info : data) {
            if (info != null) {
                if (checkedList.contains(info.getMemberId())) {
                    checkedList.remove(info.getMemberId());
                }
            }
        }
    }

    @Override
    protected void onDataReady(GroupInfo groupInfo, List<GroupMemberInfo> allData) {
        super.onDataReady(groupInfo, allData);
    }

    @Override
    protected int onResolveContentLayout() {
        return R.layout.rce_module_search_group_mute_activity_layout;
    }

    @Override
    public void onGroupMemberItemCheck(String id, boolean isChecked) {
        switchCheckStatus(id);
    }

    @Override
    public void notifyDateSetChanged() {
        // Refreshes the chip bar and the summary together with the inherited list, so all three
        // match checkedList.
        removeMembersRecyclerAdapter.notifyDataSetChanged();
        updateSummary();
        super.notifyDateSetChanged();
    }

    @Override
    public void onGroupMemberItemClick(String memberId) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra(CommonConstant.ContactConst.USER_ID, memberId);
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
    }


    @Override
    public CheckStatus getGroupMemberCheckStatus(String memberId) {
        CheckStatus status = null;
        for (GroupMemberInfo groupMemberInfo : memberTemp) {
            if (groupMemberInfo.getMemberId().equals(memberId)) {
                if (groupMemberInfo.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_BLACKLIST) {
                    status = checkedList.contains(memberId) ? CheckStatus.CHECKED : CheckStatus.UN_CHECKED;
                    if (defBlackCheckedList.contains(memberId) && !isRemoved) {
                        status = CheckStatus.UN_CHECKABLE;
                    }
                } else if (groupMemberInfo.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_WHITELIST) {
                    status = checkedList.contains(memberId) ? CheckStatus.CHECKED : CheckStatus.UN_CHECKED;
                    if (defWhiteCheckedList.contains(memberId) && !isRemoved) {
                        status = CheckStatus.UN_CHECKABLE;
                    }
                } else if (groupMemberInfo.getMemberMuteStatus() == GroupMemberMuteStatus.NORMAL) {
                    status = checkedList.contains(memberId) ? CheckStatus.CHECKED : CheckStatus.UN_CHECKED;
                }
            }
        }
        return status;
    }

    private void switchCheckStatus(String memberId) {
        SLog.d("Teams-Log", TAG, "check memberid -> " + memberId);
        // Ids on either default list never toggle, which matches their UN_CHECKABLE rows.
        if (!(defBlackCheckedList.contains(memberId) || defWhiteCheckedList.contains(memberId))) {

            if (checkedList.contains(memberId)) {
                checkedList.remove(memberId);
            } else {
                checkedList.add(memberId);
            }
            // Recomputed before the refresh so the select-all box matches the new selection.
            curSelState = checkSelections();
            notifyDateSetChanged();
        }
    }

    private void updateSummary() {
        updateAllCheckView();
        // With at least one pick, removal mode shows the chip bar and add mode shows the
        // count-and-confirm bar. With no picks both bars hide and the buttons are disabled.
        if (checkedList.size() > 0) {
            selectCountButton.setEnabled(true);
            confirmButton.setEnabled(true);
            selectCountButton.setText(getResources().getString(R.string.rce_selected_contacts_count, checkedList.size()));
            selectCountButton.setTextColor(getResources().getColor(R.color.rce_change_text_blue));
            confirmButton.setTextColor(getResources().getColor(R.color.rce_change_text_blue));
            if (isRemoved) {
                bottomRecyclerConfirmLayout.setVisibility(View.VISIBLE);
                bottomSummaryConfirmLayout.setVisibility(View.GONE);
            } else {
                bottomRecyclerConfirmLayout.setVisibility(View.GONE);
                bottomSummaryConfirmLayout.setVisibility(View.VISIBLE);
            }
        } else {
            selectCountButton.setTextColor(getResources().getColor(R.color.rce_change_text_hint));
            confirmButton.setTextColor(getResources().getColor(R.color.rce_change_text_hint));
            selectCountButton.setEnabled(false);
            confirmButton.setEnabled(false);
            bottomSummaryConfirmLayout.setVisibility(View.GONE);
            bottomRecyclerConfirmLayout.setVisibility(View.GONE);
        }
    }

    private void updateAllCheckView() {
        // The select-all header appears only in removal mode.
        if (isRemoved) {
            topSelectAllLayout.setVisibility(View.VISIBLE);
        } else {
            topSelectAllLayout.setVisibility(View.GONE);
        }
        curSelState = checkSelections();

        switch (curSelState) {
            case 0:
                checkAllBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                break;
            case 1:
                checkAllBox.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                break;
            case 2:
                checkAllBox.setImageResource(R.drawable.comm_ic_checkbox_full);
                break;
            default:
                SLog.w("Teams-Log", TAG, "selection state is " + curSelState + ", should check the checklist");
                break;
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        super.onNoDoubleClick(v);
        // Any of the three select-all views toggles the selection. With none or some picked it
        // selects every shown member, and with all picked it clears. An unexpected state is logged
        // and returns without a refresh.
        if (v.getId() == R.id.membersSelectAll
                || v.getId() == R.id.selectAllCheckBox
                || v.getId() == R.id.tv_select_all) {
            switch (curSelState) {
                case 0:
                case 1:
                    selectAll();
                    break;
                case 2:
                    clearSelections();
                    break;
                default:
                    SLog.w("Teams-Log", TAG, "curSelState is illegal!");
                    return;
            }
            notifyDateSetChanged();
        } else if (v.getId() == R.id.selectedCountTextView) {
            onCheckedCountClick();
        } else if (v.getId() == R.id.confirmButton) {
            onConfirmClick();
        } else if (v.getId() == R.id.tag_delete_container) {
            onConfirmClick();
        } else if (v.getId() == R.id.lly_actionbar_search) {
            topSelectAllLayout.setVisibility(View.GONE);
        }
    }

    private void selectAll() {
        // Adds each shown id that is not already picked, so repeated presses never create
        // duplicates.
        if (mCurrentAllData == null) {
            return;
        }
        for (GroupMemberInfo info : mCurrentAllData) {
            if (info != null) {
                if (!checkedList.contains(info.getMemberId())) {
                    checkedList.add(info.getMemberId());
                }
            }
        }
        // Set to 2 directly; updateAllCheckView recomputes it from the counts on the refresh that
        // follows.
        curSelState = 2;
    }

    private void clearSelections() {
        this.checkedList.clear();
        curSelState = 0;
    }

    /**
     * Only counts are compared. Example: 4 shown and 2 picked gives 1, and 4 picked gives 2.
     * Nothing shown gives 0 whatever is picked. More picked than shown returns -1, which the
     * callers log as invalid.
     */
    private int checkSelections() {
        int state = -1;
        if (mCurrentAllData.size() == 0) {
            state = 0;
        } else if (checkedList.size() == mCurrentAllData.size()) {
            state = 2;
        } else if (checkedList.size() < mCurrentAllData.size() && checkedList.size() > 0) {
            state = 1;
        } else if (checkedList.size() == 0) {
            state = 0;
        }
        return state;
    }

    /**
     * Opens the review screen with the picked ids; nothing happens when none are picked.
     */
    private void onCheckedCountClick() {
        if (checkedList.size() > 0) {
            Intent removeIntent = new Intent(this, GroupMemberSelectedRemovedActivity.class);
            removeIntent.putStringArrayListExtra("selectedContacts", checkedList);
            removeIntent.putExtra(CommonConstant.ConversationConst.TARGET_ID, getTargetId());
            startActivityForResult(removeIntent, GROUP_REMOVE_MEMBER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The review screen sets RESULT_OK on every finish and puts the ids the user deleted under
        // REMOVED; only those ids are unpicked here.
        if (resultCode == RESULT_OK) {
            if (requestCode == GROUP_REMOVE_MEMBER) {
                ArrayList<String> removedMembers = data.getStringArrayListExtra(CommonConstant.ContactConst.REMOVED);
                checkedList.removeAll(removedMembers);
                notifyDateSetChanged();
            }
        }
    }

    private void onConfirmClick() {
        ArrayList<GroupMemberMuteInfo> groupMemberMuteInfos = new ArrayList<>();
        ArrayList<String> removedList = new ArrayList<>();
        if (checkedList == null || checkedList.size() == 0) {
            return;
        }
        for (String memberId : checkedList) {
            GroupMemberMuteInfo groupMemberMuteInfo = new GroupMemberMuteInfo();
            groupMemberMuteInfo.setMemberId(memberId);
            // Removal resets members to NORMAL; otherwise the status follows type. A type matching
            // neither value leaves the status unset.
            if (isRemoved) {
                groupMemberMuteInfo.setMemberMuteStatus(GroupMemberMuteStatus.NORMAL);
            } else if (type == MemberMuteStatusType.WHITE.getValue()) {
                groupMemberMuteInfo.setMemberMuteStatus(GroupMemberMuteStatus.MUTE_WHITELIST);
            } else if (type == MemberMuteStatusType.BLACK.getValue()) {
                groupMemberMuteInfo.setMemberMuteStatus(GroupMemberMuteStatus.MUTE_BLACKLIST);
            }
            groupMemberMuteInfos.add(groupMemberMuteInfo);
            // removedList holds the same ids and is returned to the caller on success.
            removedList.add(memberId);
        }
        // The dialog stays up until the callback runs. Success returns the ids under
        // "selectedContacts" and closes the screen. Failure shows a toast and keeps both the
        // screen and the selection.
        LoadingDialog loadingDialog = LoadingDialog.create(this);
        loadingDialog.show();
        GroupTask.getInstance().setMembersMuteStatus(groupId, groupMemberMuteInfos, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Intent resultIntent = new Intent();
                resultIntent.putStringArrayListExtra("selectedContacts", removedList);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode code) {
                super.onFalseOnUiThread(code);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(
                        GroupMemberListMuteActivity.this,
                        getResources().getString(R.string.rce_group_mute_request_failed),
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void initRemovedMemberRecycler() {
        FrameLayout recyclerContainer = findViewById(R.id.tag_recycler_view_container);
        // The chip bar is built in code as a horizontal RecyclerView inside the container. Its
        // adapter is given checkedList and is refreshed by notifyDateSetChanged.
        RecyclerView removedMembers = new RecyclerView(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        removedMembers.setLayoutManager(layoutManager);
        recyclerContainer.addView(removedMembers);
        removeMembersRecyclerAdapter = new RemovedMembersRecyclerAdapter(this, this);
        removedMembers.setAdapter(removeMembersRecyclerAdapter);
        removeMembersRecyclerAdapter.setData(checkedList);
    }

    @Override
    public void onRemoveRecycleItemClick(String memberId) {
        switchCheckStatus(memberId);
    }
}
