/*
 * Adds member checking to the group member list, in one of two modes chosen by the fromPage extra.
 * In IM contact mode, checks and taps collect members as SelectMembersInfo entries that are
 * returned as the activity result. The result is returned either by the confirm button or by
 * tapping a member, which returns at once. In the other mode, checked ids fill a horizontal strip
 * at the bottom, and its delete action, after confirmation, removes them from the group through
 * GroupTask. Check state lives in checkedList, which both fragments read through
 * getGroupMemberCheckStatus, and each toggle ends in notifyDateSetChanged to refresh the
 * fragments, the strip and the bottom bar.
 */
package cn.rongcloud.group.search.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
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
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SelectMembersInfo;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class GroupMemberListEditActivity extends GroupMemberListActivity
        implements RemovedMembersRecyclerAdapter.RemoveRecycleItemClickListener, View.OnClickListener {
    private static final String TAG = "GroupMemberListEditActivity";

    /**
     * Ids that are currently checked, in check order. This list drives the check status, the
     * bottom strip's adapter and the removal request.
     */
    private ArrayList<String> checkedList = new ArrayList<>();
    private ArrayList<String> defaultCheckedList = new ArrayList<>();
    private RemovedMembersRecyclerAdapter removeMembersRecyclerAdapter;
    private TextView deleteTextView;
    private String title;
    private TextView confirmButton;
    private View bottomLayout;
    private FrameLayout mSelectPreview;
    /**
     * Selected members keyed by member id, used only in IM contact mode and the source of the
     * returned result; a repeated id replaces the earlier entry.
     */
    private HashMap<String, SelectMembersInfo> selectGroupMembersMap = new HashMap<>();

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The parent's setup runs first, so fromPage, the target id and both fragments are ready
        // before the title and bottom views are set up.
        super.createApp(savedInstanceState);
        initData();
        initRemovedMemberRecycler();
    }

    private void initData() {
        // A separate group fetch used only for the title. In select mode the title names the
        // select or remove action; otherwise it formats the member count. On failure the title is
        // left unset.
        UserDataCacheManager.getInstance().getGroupInfo(getTargetId(), new Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (isSelected()) {
                            if (CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM_IM_CONTACT.equals(fromPage)) {
                                title = getString(R.string.rce_select_group_member);
                            } else {
                                title = getString(R.string.rce_remove_group_member);
                            }
                        } else {
                            Log.d(TAG, "run: ddddddddddddddddddddddd:" + groupInfo.getMemberCnt());
                            title = String.format(getString(R.string.rce_group_members_number), groupInfo.getMemberCnt());
                        }
                        updateActionBar(false, null, null, title, false);
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {

            }
        });
        // This runs right away, not after the fetch returns.
        showOrHideConfirmButton(View.INVISIBLE);
    }

    @Override
    protected int onResolveContentLayout() {
        return R.layout.rce_module_search_group_activity_layout;
    }

    private void initRemovedMemberRecycler() {
        bottomLayout = findViewById(R.id.tag_relative_layout_container);
        mSelectPreview = findViewById(R.id.tag_recycler_view_container);
        deleteTextView = findViewById(R.id.tag_delete_container);
        confirmButton = findViewById(R.id.confirmButton);
        // Hidden by default; only the IM contact branch below shows it.
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (isFinishing()) {
                    return;
                }
                Intent intent1 = new Intent();
                // getSelectMembersList returns null when nothing is selected, so the result then
                // carries a null list under this key.
                intent1.putParcelableArrayListExtra(CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_LIST, getSelectMembersList());
                setResult(Activity.RESULT_OK, intent1);
                GroupMemberListEditActivity.this.finish();
            }
        });

        // IM contact mode shows only the confirm button. The other mode builds the removal strip
        // and the delete action instead, so removeMembersRecyclerAdapter stays null in IM contact
        // mode.
        if (CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM_IM_CONTACT.equals(fromPage)) {
            bottomLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            FrameLayout selectPreview = findViewById(R.id.tag_recycler_view_container);
            TextView deleteTextView = findViewById(R.id.tag_delete_container);
            // The horizontal RecyclerView is created in code and added to the container from the
            // layout.
            RecyclerView recyclerView = new RecyclerView(this);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(manager);
            selectPreview.addView(recyclerView);
            removeMembersRecyclerAdapter = new RemovedMembersRecyclerAdapter(this, this);
            // The adapter is given checkedList, and notifyDateSetChanged refreshes it after every
            // toggle.
            removeMembersRecyclerAdapter.setData(checkedList);
            recyclerView.setAdapter(removeMembersRecyclerAdapter);
            deleteTextView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (isFinishing()) {
                        return;
                    }
                    PromptDialog.newInstance(GroupMemberListEditActivity.this,
                            "", getString(R.string.rce_remove_selected_member))
                            .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    LoadingDialog dialog = LoadingDialog.create(GroupMemberListEditActivity.this).show();
                                    // The whole checkedList goes in one request, and the loading
                                    // dialog is dismissed on both outcomes.
                                    GroupTask.getInstance().removeMemberFromGroup(getTargetId(), checkedList, new BooleanResultCallback() {
                                        @Override
                                        public void onTrueOnUiThread() {
                                            dialog.dismiss();
                                            Toast.makeText(GroupMemberListEditActivity.this, R.string.rce_remove_success, Toast.LENGTH_SHORT).show();
                                            Intent intent1 = new Intent();
                                            // RESULT_OK with an empty intent tells the caller that
                                            // the removal succeeded.
                                            setResult(Activity.RESULT_OK, intent1);
                                            GroupMemberListEditActivity.this.finish();
                                        }

                                        @Override
                                        public void onFalseOnUiThread(RceErrorCode errorCode) {
                                            super.onFalseOnUiThread(errorCode);
                                            dialog.dismiss();
                                            Toast.makeText(GroupMemberListEditActivity.this,
                                                    errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                }
                            }).show();
                }
            });
        }
    }

    /**
     * In IM contact mode the bottom strip stays hidden. In the other mode it is visible exactly
     * when at least one member is checked.
     */
    public void updateBottomLayout() {
        if (CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM_IM_CONTACT.equals(fromPage)) {
            return;
        }
        if (checkedList.size() > 0) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyDateSetChanged() {
        // The parent posts the fragment refresh, the bottom bar updates now, and the strip refresh
        // is posted after it. The null check covers IM contact mode, where no strip adapter
        // exists.
        super.notifyDateSetChanged();
        updateBottomLayout();
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (removeMembersRecyclerAdapter != null) {
                    removeMembersRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onGroupMemberItemCheck(String id, boolean checked) {
        // The checked flag from the fragment is ignored; the state toggles from what checkedList
        // currently holds.
        switchCheckStatus(id);
    }

    @Override
    public CheckStatus getGroupMemberCheckStatus(String id) {
        // Only CHECKED or UN_CHECKED comes back here; contains is a linear scan of checkedList.
        if (checkedList.contains(id)) {
            return CheckStatus.CHECKED;
        } else {
            return CheckStatus.UN_CHECKED;
        }
    }

    public void switchCheckStatus(String groupMemberId) {
        // changeSelectMembers receives the state from before the toggle. Example: an absent id "a"
        // gives UN_CHECKED, so "a" is appended to checkedList and, in IM contact mode, added to
        // the selection map. A second call finds CHECKED and removes "a" from both.
        CheckStatus status = getGroupMemberCheckStatus(groupMemberId);
        switch (status) {
            case CHECKED:
                checkedList.remove(groupMemberId);
                changeSelectMembers(groupMemberId, CheckStatus.CHECKED);
                break;
            case UN_CHECKED:
                checkedList.add(groupMemberId);
                changeSelectMembers(groupMemberId, CheckStatus.UN_CHECKED);
                break;
            case UN_CHECKABLE:
                defaultCheckedList.add(groupMemberId);
                changeSelectMembers(groupMemberId, CheckStatus.UN_CHECKABLE);
                break;
        }
        notifyDateSetChanged();
    }

    @Override
    public void onGroupMemberItemClick(String id) {
        GroupMemberInfo info = getMemberInfoById(id);
        // In IM contact mode a tap adds the tapped member to whatever is already checked and
        // returns the whole selection at once. An id missing from the member map adds nothing.
        if (CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM_IM_CONTACT.equals(fromPage)) {
            addSelectMemberInfo(info);
            Intent intent1 = new Intent();
            intent1.putParcelableArrayListExtra(CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_LIST, getSelectMembersList());
            setResult(Activity.RESULT_OK, intent1);
            GroupMemberListEditActivity.this.finish();
        } else {
            // Otherwise the tap opens that user's detail page with a bottom-slide animation.
            startStaffDetail(info);
        }
    }

    private void startStaffDetail(GroupMemberInfo info) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra(CommonConstant.ContactConst.USER_ID, info.getMemberId());
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRemoveRecycleItemClick(String id) {
        // Tapping an item in the bottom strip unchecks it through the same toggle the list uses.
        switchCheckStatus(id);
    }

    /**
     * Starts this screen for a result, which the caller receives in onActivityResult under request
     * code 103. The two id lists travel under the extra names that GroupMemberListActivity reads
     * back.
     */
    public static void startSelectActivity(Activity activity,
                                           ArrayList<String> checkedIdList,
                                           ArrayList<String> defaultIdList,
                                           String groupId,
                                           boolean isSelect,
                                           String fromPage) {
        Intent intent = new Intent(activity, GroupMemberListEditActivity.class);
        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
        intent.putExtra(CommonConstant.ContactConst.IS_SELECT, isSelect);
        intent.putExtra(CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM, fromPage);
        intent.putExtra("selectedContactIds", checkedIdList);
        intent.putExtra("selectedContactExcludeIds", defaultIdList);
        activity.startActivityForResult(intent,
                103,
                ActivityOptions.makeCustomAnimation(activity,
                        R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
    }

    private void updateNickName(StaffInfo member, GroupMemberInfo memberInfo) {

    }

    /**
     * Builds the returned entry from a member. The member id becomes mdmCode, and sex and userName
     * come from the member's extra JSON when it is present. A JSON syntax error or a null during
     * parsing is logged, and the entry is still stored without those two fields. Null info stores
     * nothing.
     */
    private void addSelectMemberInfo(GroupMemberInfo info) {
        if (info != null) {
            SelectMembersInfo selectMembersInfo = new SelectMembersInfo();
            selectMembersInfo.setName(info.getName());
            selectMembersInfo.setMdmCode(info.getMemberId());
            selectMembersInfo.setAvatar(info.getPortraitUrl());
            String infoExtra = info.getExtra();
            if (!TextUtils.isEmpty(infoExtra)) {
                try {
                    StaffExtraInfo staffExtraInfo = new Gson().fromJson(infoExtra, StaffExtraInfo.class);
                    if (staffExtraInfo != null) {
                        selectMembersInfo.setSex(String.valueOf(staffExtraInfo.sex));
                        selectMembersInfo.setDomainAccount(staffExtraInfo.userName);
                    }
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }
            }
            selectGroupMembersMap.put(info.getMemberId(), selectMembersInfo);
        }
    }

    private void changeSelectMembers(String groupMemberId, CheckStatus status) {
        // Only IM contact mode keeps the selection map; in the other mode only checkedList
        // changes.
        if (CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM_IM_CONTACT.equals(fromPage)) {
            switch (status) {
                case CHECKED:
                    removeSelectMembers(groupMemberId);
                    break;
                case UN_CHECKED:
                case UN_CHECKABLE:
                    addSelectMembers(groupMemberId);
                    break;
            }
        }
    }

    private void removeSelectMembers(String groupMemberInfoId) {
        selectGroupMembersMap.remove(groupMemberInfoId);
    }

    private void addSelectMembers(String groupMemberInfoId) {
        GroupMemberInfo info = getGroupMemberInfo(groupMemberInfoId);
        addSelectMemberInfo(info);
    }

    private ArrayList<SelectMembersInfo> getSelectMembersList() {
        // Returns null, not an empty list, when nothing is selected. Otherwise the entries follow
        // the HashMap's iteration order, not the order in which members were checked.
        ArrayList<SelectMembersInfo> selectMembersInfos = null;
        if (!selectGroupMembersMap.isEmpty()) {
            selectMembersInfos = new ArrayList<>();
            Set<String> strings = selectGroupMembersMap.keySet();
            for (String mdmCode : strings) {
                selectMembersInfos.add(selectGroupMembersMap.get(mdmCode));
            }
        }
        return selectMembersInfos;
    }


}
