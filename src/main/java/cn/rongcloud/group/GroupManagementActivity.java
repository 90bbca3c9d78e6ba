/*
 * Shows and edits a group's management settings: an owner-only operation switch, a
 * join-verification switch, and entries for muting, ownership transfer and dismissal. On creation
 * it reads the group id and department flag from the launching intent, registers with EventBus,
 * binds the views, then loads the group info to set both switches. Each switch click sends its new
 * state through GroupTask and flips the switch back if the request fails. Transfer and dismissal
 * results are returned to the caller through setResult. A group-info event that shows someone else
 * now manages the group shows a prompt that closes the screen.
 */
package cn.rongcloud.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IntentRequestCode;
import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.activities.GroupTransferManagerActivity;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.GeneralDialog;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupJoinApprovalInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.model.Conversation;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 群管理类
 */
public class GroupManagementActivity extends BaseActivity implements NoDoubleClickListener {
    private static final String TAG = GroupManagementActivity.class.getSimpleName();
    /**
     * UI
     */
    private ListItemSwitchButton groupOwnerOnlySwitchButton;
    private ListItemSwitchButton groupValidationSwitch;
    private ListItemTextView livGroupMute;
    private ListItemTextView livGroupManageTransfer;
    private ListItemTextView livGroupDismiss;
    private View lineGroupDismiss;
    private View llyGroupJoinValidation;

    /**
     * When true, the prompt uses the department-admin text, and the dismiss row, its divider and
     * the join-validation row are hidden.
     */
    private boolean isDepartmentGroup;
    private String groupId;

    /**
     * Starts false and is set only by a successful owner-only request, not by the initial load;
     * onActivityResult reads it after a transfer.
     */
    private boolean ownerOnly;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_module_activity_group_management);
        // Registered here so onEventMainThread receives group updates; it is unregistered in
        // onDestroy and also before finishing after a successful transfer.
        EventBus.getDefault().register(this);
        // The group id keys every GroupTask call below and is used to ignore events for other
        // groups.
        groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        isDepartmentGroup = getIntent().getBooleanExtra(CommonConstant.ContactConst.IS_DEPARTMENT_GROUP, false);
        initViews();
    }

    private void initViews() {
        TextView tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        if (isDepartmentGroup) {
            tv_prompt.setText(R.string.rce_group_manager_only_prompt_department_admin);
        } else {
            tv_prompt.setText(R.string.rce_group_manager_only_prompt);
        }

        groupOwnerOnlySwitchButton = (ListItemSwitchButton) findViewById(R.id.groupOwnerOnly);
        groupValidationSwitch = (ListItemSwitchButton) findViewById(R.id.groupJoinValidation);
        livGroupMute = (ListItemTextView) findViewById(R.id.groupMute);
        livGroupManageTransfer = (ListItemTextView) findViewById(R.id.groupManagerTransfer);
        livGroupDismiss = (ListItemTextView) findViewById(R.id.groupDismiss);
        lineGroupDismiss = findViewById(R.id.line_groupDismiss);
        llyGroupJoinValidation = findViewById(R.id.lly_groupJoinValidation);

        // Department groups can't be dismissed or given join verification from this screen, so
        // those controls are removed.
        if (isDepartmentGroup) {
            livGroupDismiss.setVisibility(View.GONE);
            lineGroupDismiss.setVisibility(View.GONE);
            llyGroupJoinValidation.setVisibility(View.GONE);
        }

        livGroupMute.setOnClickListener(this);
        livGroupManageTransfer.setOnClickListener(this);
        livGroupDismiss.setOnClickListener(this);

        //群成员管理设置
        groupOwnerOnlySwitchButton.setSwitchButtonClickListener(groupOwnerOnlyClickListener);
        // 添加群认证设置
        groupValidationSwitch.setSwitchButtonClickListener(groupValidationClickListener);

        //显示当前群设置状态
        setGroupJoinButtonStatus();
    }

    //群主独有权限设置监听
    View.OnClickListener groupOwnerOnlyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The value read here is the state sent to the server; the failure path assumes the
            // switch already shows it and sets the opposite.
            boolean isChecked = groupOwnerOnlySwitchButton.isChecked();
            setGroupOwnerOnlyStatus(groupId, isChecked);
        }
    };
    //群聊认证设置监听
    View.OnClickListener groupValidationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isOn = groupValidationSwitch.isChecked();
            // Checked maps to VERIFY_ON, unchecked to VERIFY_OFF; the failure callback reverses
            // this mapping to restore the switch.
            GroupJoinVerify joinVerify = isOn ? GroupJoinVerify.VERIFY_ON : GroupJoinVerify.VERIFY_OFF;
            setGroupJoinVerifyStatus(groupId, joinVerify);
        }
    };

    private void setGroupOwnerOnlyStatus(String groupid, boolean isManagerOnly) {
        GroupTask.getInstance().setOperationGroupOwnerOnly(groupid, isManagerOnly, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                // The field changes only after the server accepts the request, so a failed toggle
                // leaves the earlier value in place.
                ownerOnly = isManagerOnly;
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                // On failure the switch reverts to the state it had before the request.
                groupOwnerOnlySwitchButton.setCheckedImmediately(!isManagerOnly);
            }
        });
    }

    private void setGroupJoinVerifyStatus(String groupId, GroupJoinVerify joinVerify) {
        GroupTask.getInstance().updateGroupPermission(groupId, joinVerify, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                // Turning verification off triggers a fetch of pending join approvals; turning it
                // on does nothing further.
                if (joinVerify == GroupJoinVerify.VERIFY_OFF) {
                    GroupTask.getInstance().getGroupJoinApprovalList(new SimpleResultCallback<List<GroupJoinApprovalInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<GroupJoinApprovalInfo> result) {
                            // A null or empty list means nothing awaits approval, so the private
                            // conversation with the approval robot is cleared; with even one
                            // pending entry it is kept.
                            if (result == null || result.size() == 0) {
                                IMTask.IMKitApi.clearMessages(Conversation.ConversationType.PRIVATE, FeatureConfigManager.getInstance().getApprovalRobotId()
                                        , null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                // On failure the switch reverts to the state it had before the request.
                groupValidationSwitch.setCheckedImmediately(joinVerify != GroupJoinVerify.VERIFY_ON);
            }
        });
    }

    private void setGroupJoinButtonStatus() {
        GroupTask.getInstance().getGroupInfoById(groupId, false, false, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo result) {
                // The owner-only state is decided by GroupTask from the loaded GroupInfo; this
                // load does not update the ownerOnly field.
                if (GroupTask.getInstance().checkIfManagerOnlyEnabled(result)) {
                    groupOwnerOnlySwitchButton.setCheckedImmediately(true);
                } else {
                    groupOwnerOnlySwitchButton.setCheckedImmediately(false);
                }

                // Any join-verify value other than VERIFY_ON, including VERIFY_OFF, shows the
                // switch as off.
                if (result.getJoinVerify() == GroupJoinVerify.VERIFY_ON) {
                    groupValidationSwitch.setCheckedImmediately(true);
                } else {
                    groupValidationSwitch.setCheckedImmediately(false);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // On failure neither switch is set, so both keep the state the layout gives them.
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The action bar's option button is hidden; only the title is shown.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_group_management));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This must match the request code used to open GroupTransferManagerActivity in
        // onNoDoubleClick.
        if (resultCode == RESULT_OK && requestCode == IntentRequestCode.TRANSFER_GROUP_OWNER &&
                data != null) {
            // A missing extra reads as false, so the screen then stays open.
            boolean transferSuccess = data.getBooleanExtra("group_owner_transfer_success", false);
            if (transferSuccess) {
                // A result is set only when ownerOnly is true; otherwise the screen finishes
                // without setting one, so the caller receives the default RESULT_CANCELED.
                if (ownerOnly) {
                    Intent intentToGroupDetail = new Intent();
                    intentToGroupDetail.putExtra("group_owner_transfer_success", true);
                    intentToGroupDetail.putExtra("group_owner_only", ownerOnly);
                    setResult(RESULT_OK, intentToGroupDetail);
                }
                EventBus.getDefault().unregister(this);
                finish();
            }
        }
        // The superclass is called on every path, whether or not the result was handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Clicks are routed by view id; the three rows share this handler through the
        // NoDoubleClickListener registration in initViews.
        if (v.getId() == R.id.groupMute) {
            Intent intent = new Intent(GroupManagementActivity.this, GroupMuteActivity.class);
            intent.putExtra(CommonConstant.ContactConst.GROUP_ID, groupId);
            startActivity(intent);
        } else if (v.getId() == R.id.groupManagerTransfer) {
            Intent intent = new Intent(GroupManagementActivity.this, GroupTransferManagerActivity.class);
            // The transfer screen takes the group id under the TARGET_ID key rather than GROUP_ID.
            intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
            // The result of this screen is handled in onActivityResult under request code TRANSFER_GROUP_OWNER.
            startActivityForResult(intent, IntentRequestCode.TRANSFER_GROUP_OWNER);
        } else if (v.getId() == R.id.groupDismiss) {
            // Dismissal runs only after the user confirms in this dialog; closing it otherwise
            // sends nothing.
            GeneralDialog generalDialog = new GeneralDialog(this, getString(R.string.rce_group_dismiss_confirm),
                    getString(R.string.rce_dismiss_this_group_dialog));
            generalDialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    dismissGroup();
                }
            });
            generalDialog.show();
        }
    }

    private void dismissGroup() {
        // Without a network connection a toast is shown and no request or loading indicator is
        // started.
        boolean isNetworkAvailable = Utils.isNetWorkAvailable(this);
        if (!isNetworkAvailable) {
            Toast.makeText(this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading indicator is cancelled in both callbacks, so it never outlives the request.
        showLoading();
        GroupTask.getInstance().deleteGroup(groupId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                cancelLoading();
                Toast.makeText(GroupManagementActivity.this, getString(R.string.rce_group_dismiss_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // The caller can check this extra to react to the dismissal, for example by
                // leaving the group's screens.
                intent.putExtra("group_dismiss_success", true);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                cancelLoading();
                Toast.makeText(GroupManagementActivity.this, getString(R.string.rce_group_dismiss_fail), Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so EventBus stops delivering events to this finished activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 收到群资料变化通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupInfoUpdateEvent event) {
        GroupInfo groupInfo = event.getGroupInfo();
        // Events for any other group id are ignored.
        if (TextUtils.equals(groupInfo.getId(), groupId)) {
            //群主转让
            if (event.isGroupManagerChanged() && !CacheTask.getInstance().getAccount().equals(groupInfo.getManagerId()
            )) {
                // Shown only when the manager changed and the new manager is not the current
                // account, meaning this user no longer owns the group.
                PromptDialog promptDialog = PromptDialog.newInstance(GroupManagementActivity.this, getString(R.string.rce_group_owner_transfer_success));
                promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        finish();
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                // With cancelling disabled and the dialog not cancelable, the positive button,
                // which finishes the activity, is the only way out.
                promptDialog.disableCancel();
                promptDialog.setCancelable(false);
                promptDialog.show();
            }
        }
    }
}
