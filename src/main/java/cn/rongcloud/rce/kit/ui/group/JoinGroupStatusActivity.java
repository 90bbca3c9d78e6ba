package cn.rongcloud.rce.kit.ui.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.gson.Gson;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupJoinStatusInfo;
import io.rong.imkit.model.JoinInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.imenum.GroupJoinApprovalStatus;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JoinGroupStatusActivity extends BaseActivity implements NoDoubleClickListener {
    /**
     * Result code set when a join takes effect at once, just before the chat opens and this screen
     * finishes.
     */
    public static final int JOIN_SUCCESS = 0x07;
    private TextView findFailedView;
    private LinearLayout findSuccessView;
    private String groupId;
    private ImageView groupHeadView;
    private TextView groupNameView;
    private TextView groupMemberCount;
    private Button statusButton;
    private String sharerId;
    /**
     * Set from the group's join-verify setting when the group first loads; it picks the button
     * text and decides whether a successful request means waiting for approval.
     */
    private boolean isVerify;
    /**
     * Set in the load callback before checkJoinStatus runs, which reads the manager id from it.
     */
    private GroupInfo mGroupInfo;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Registration comes before any early finish; onDestroy still runs after finish(), so each
        // register is paired with an unregister.
        EventBus.getDefault()
                .register(this);
        setContentView(R.layout.rce_group_join_status_activity);
        initView();
        String joinInfo = null;
        // For a deep link the whole URI gets a "key=" prefix, making the encoded string that the
        // QR code helpers parse below.
        if (getIntent().getData() != null && getIntent().getData().toString().startsWith("rce://group/join")) {
            joinInfo = "key=" + getIntent().getData()
                                          .toString();
        } else {
            joinInfo = getIntent().getStringExtra(CommonConstant.INTENT_JOIN_RESULT);
        }

        groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        sharerId = getIntent().getStringExtra(CommonConstant.ContactConst.INVITE_PEOPLE_ID);

        // With no join info, no group id and no sharer id there is nothing to load, so the screen
        // closes with a slide-out animation.
        if (TextUtils.isEmpty(joinInfo) && TextUtils.isEmpty(groupId) && TextUtils.isEmpty(sharerId)) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            return;
        }
        // When join info is present, it overrides any group id and sharer id taken from the
        // extras.
        if (!TextUtils.isEmpty(joinInfo)) {
            groupId = QRCodeManager.getGroupIdByEncodeString(joinInfo);
            sharerId = QRCodeManager.getSharerIdByEncodeString(joinInfo);
        }

        GroupTask.getInstance()
                 .getGroupInfoByIdAllNew(groupId, new SimpleResultCallback<GroupInfo>() {

                     @Override
                     public void onFailOnUiThread(RceErrorCode errCode) {
                         super.onFailOnUiThread(errCode);
                         // Only GROUP_NOT_FOUND switches to the failed view; other errors leave
                         // the layout unchanged.
                         if (RceErrorCode.GROUP_NOT_FOUND == errCode) {
                             findFailedView.setVisibility(View.VISIBLE);
                             findSuccessView.setVisibility(View.GONE);
                         }
                     }

                     @Override
                     public void onSuccessOnUiThread(GroupInfo groupInfo) {
                         mGroupInfo = groupInfo;
                         // A dismissed group shows the failed view, and the button gets no click
                         // listener.
                         if (groupInfo.getGroupStatus() == GroupStatus.DISMISS) {
                             findFailedView.setVisibility(View.VISIBLE);
                             findSuccessView.setVisibility(View.GONE);
                             return;
                         } else {
                             String icon = groupInfo.getPortraitUrl();
                             if (!TextUtils.isEmpty(icon)) {
                                 RongConfigCenter.featureConfig()
                                                 .getKitImageEngine()
                                                 .loadCircleGroupPortraitImage(JoinGroupStatusActivity.this, icon, groupHeadView);
                             }

                             isVerify = groupInfo.getJoinVerify() == GroupJoinVerify.VERIFY_ON;
                             groupNameView.setText(groupInfo.getName());
                             // The member count is inserted into the string resource through
                             // toString() on the returned count.
                             groupMemberCount.setText(String.format(getString(R.string.rce_group_has_members), groupInfo.getMemberCnt()
                                                                                                                        .toString()));
                             // The click listener is attached only once the group has loaded, so
                             // taps before that do nothing.
                             checkJoinStatus();
                             statusButton.setOnClickListener(JoinGroupStatusActivity.this);
                         }
                     }
                 });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault()
                .unregister(this);
    }

    /**
     * Must run after setContentView; createApp calls it right after setting the layout.
     */
    private void initView() {
        findFailedView = findViewById(R.id.rce_join_failed);
        findSuccessView = findViewById(R.id.rce_join_success);
        groupHeadView = findViewById(R.id.rce_join_group_head);
        groupNameView = findViewById(R.id.rce_join_group_name);
        groupMemberCount = findViewById(R.id.rce_join_group_number);
        statusButton = findViewById(R.id.rce_join_status);
    }


    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(getString(R.string.rce_join_the_group));
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    public void onNoDoubleClick(View view) {
        // Group info is fetched again here instead of reusing mGroupInfo, so the dismissed and
        // permission checks use the latest data.
        if (view.getId() == R.id.rce_join_status) {
            //拉群
            UserDataCacheManager.getInstance()
                                .getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(GroupInfo groupInfo) {
                                        if (groupInfo.getGroupStatus() == GroupStatus.DISMISS) { //解散的群
                                            TaskManager.getInstance()
                                                       .getUiHandler()
                                                       .post(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               Toast.makeText(JoinGroupStatusActivity.this, R.string.rce_dismiss_group_prompt, Toast.LENGTH_SHORT)
                                                                    .show();
                                                           }
                                                       });
                                            return;
                                        }
                                        // Joining goes on when the invite permission level is 7 or
                                        // when the sharer is the group manager. Example: level 3
                                        // with a sharer who is not the manager shows the
                                        // manager-only toast, and no request is sent.
                                        if (groupInfo.getPermissionLevelForInviteMember() != 7 && !TextUtils.equals(sharerId, groupInfo.getManagerId())) {
                                            TaskManager.getInstance()
                                                       .getUiHandler()
                                                       .post(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               Toast.makeText(JoinGroupStatusActivity.this, R.string.rce_group_manager_only_invite, Toast.LENGTH_SHORT)
                                                                    .show();
                                                           }
                                                       });
                                            return;
                                        }
                                        // The join request carries JSON that names the sharer as
                                        // operator, with the SCANNER action type.
                                        GroupTask.getInstance()
                                                 .joinGroup(groupId, getJoinInfoString(sharerId)
                                                     , new BooleanResultCallback() {
                                                         @Override
                                                         public void onTrueOnUiThread() {
                                                             // isVerify still holds the value from the first
                                                             // load. With verification on and a sharer who is not
                                                             // the manager, the request waits for approval and
                                                             // the button turns to a disabled "applied".
                                                             // Otherwise the join is immediate: the chat opens,
                                                             // JOIN_SUCCESS is set and the screen finishes.
                                                             if (isVerify && !TextUtils.equals(sharerId, groupInfo.getManagerId())) {
                                                                 changeButton(false);
                                                             } else {//操作成功 进入群聊
                                                                 IMTask.IMKitApi.startGroupChat(JoinGroupStatusActivity.this, groupId, groupInfo.getName());
                                                                 setResult(JOIN_SUCCESS);
                                                                 finish();
                                                             }
                                                         }

                                                         @Override
                                                         public void onFalseOnUiThread(RceErrorCode errCode) {
                                                             super.onFalseOnUiThread(errCode);
                                                             // Only GROUP_STAFF_NOT_IN_GROUP gets its own toast
                                                             // here; other failures only reach the base callback.
                                                             if (errCode == RceErrorCode.GROUP_STAFF_NOT_IN_GROUP) {
                                                                 Toast.makeText(JoinGroupStatusActivity.this, R.string.rce_current_staff_not_in_group, Toast.LENGTH_SHORT)
                                                                      .show();
                                                             }
                                                         }
                                                     });
                                    }
                                });
        }
    }

    /**
     * Sets the button from the receiver status of the first returned record: pending gives a
     * disabled "applied" button and approved gives an enabled one. An empty list or any other
     * status falls through to the sharer check, and a failed lookup enables the button. Every
     * change goes through the UI handler.
     */
    private void checkJoinStatus() {
        GroupTask.getInstance()
                 .getGroupJoinStatus(groupId, new Callback<List<GroupJoinStatusInfo>>() {
                     @Override
                     public void onSuccess(List<GroupJoinStatusInfo> groupJoinStatusInfos) {
                         if (groupJoinStatusInfos.size() > 0) {
                             GroupJoinApprovalStatus status = groupJoinStatusInfos.get(0)
                                                                                  .getReceiverStatus();
                             if (status.equals(GroupJoinApprovalStatus.PENDING_APPROVAL)) {
                                 changeButton(false);
                                 return;
                             } else if (status.equals(GroupJoinApprovalStatus.APPROVED)) {
                                 changeButton(true);
                                 return;
                             }
                         }
                         // A manager's invite shows the plain join text even when verification is
                         // on, matching the join path, where such joins skip approval.
                         if (TextUtils.equals(sharerId, mGroupInfo.getManagerId())) {
                             TaskManager.getInstance()
                                        .getUiHandler()
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                statusButton.setText(R.string.rce_join_the_group);
                                                statusButton.setEnabled(true);
                                            }
                                        });
                         } else {
                             changeButton(true);
                         }
                     }

                     @Override
                     public void onFail(RceErrorCode errCode) {
                         changeButton(true);
                     }
                 });
    }

    /**
     * Posts to the UI handler so callbacks on any thread can call it. true enables the button with
     * "apply" or "join" text depending on isVerify; false disables it and shows "applied".
     */
    private void changeButton(final boolean isEnable) {
        TaskManager.getInstance()
                   .getUiHandler()
                   .post(new Runnable() {
                       @Override
                       public void run() {
                           if (isEnable) {
                               statusButton.setEnabled(true);
                               if (isVerify) {
                                   statusButton.setText(R.string.rce_join_group_apply);
                               } else {
                                   statusButton.setText(R.string.rce_join_the_group);
                               }

                           } else {
                               statusButton.setEnabled(false);
                               statusButton.setText(R.string.rce_join_group_applied);
                           }
                       }
                   });
    }

    /**
     * Gson leaves null fields out by default, so a null member id gives JSON with no operator id.
     */
    private String getJoinInfoString(String memberId) {
        JoinInfo joinInfo = new JoinInfo();
        joinInfo.setOperatorId(memberId);
        joinInfo.setType(JoinInfo.ActionType.SCANNER);
        Gson gson = new Gson();
        return gson.toJson(joinInfo);
    }

    //群信息变更
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupInfoUpdateEvent e) {
        // Reloads the portrait when this group is updated. Unlike the first load, an empty portrait URL
        // is passed on as is.
        GroupInfo groupInfo = e.getGroupInfo();
        // Updates for other groups, and events without group info, are ignored.
        if (groupInfo != null && TextUtils.equals(groupId, groupInfo.getId())) {
            String icon = groupInfo.getPortraitUrl();
            RongConfigCenter.featureConfig()
                            .getKitImageEngine()
                            .loadCircleGroupPortraitImage(JoinGroupStatusActivity.this, icon, groupHeadView);
        }
    }
}
