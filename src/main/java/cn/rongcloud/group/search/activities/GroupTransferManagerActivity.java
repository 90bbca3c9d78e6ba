/*
 * Shows the group's members so the user can pick a new group owner, reusing the inherited member
 * list screen. On creation it sets the action-bar title, loads the group info through an async
 * callback and the members from the local database, and passes both to onDataReady only once both
 * have arrived. Tapping a member opens a confirmation dialog. Confirming checks the network, asks
 * GroupTask to transfer ownership, and on success returns RESULT_OK with a flag extra and closes
 * the page.
 */
package cn.rongcloud.group.search.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.rongcloud.contact.R;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.List;

/**
 * 群主转移页面
 */
public class GroupTransferManagerActivity extends GroupMemberListActivity {


    /**
     * Both loaded halves stay null until initData fills them, and isDataReady uses that null check
     * as its readiness test.
     */
    private List<GroupMemberInfo> memberTemp;
    private GroupInfo mGroupInfoTemp;
    private String title;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        this.title = getString(R.string.rce_group_choose_new_owner);
        this.updateActionBar(false, null, null, title, false);

        // Loading starts only after super.createApp and the title update, so the base list screen
        // is set up before data is delivered to it.
        initData();
    }

    /**
     * Group info arrives later on the UI thread, while members are read synchronously. isDataReady
     * is called after each, so whichever arrives last triggers delivery.
     */
    private void initData() {
        GroupTask.getInstance().getGroupInfo(getTargetId(), new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                mGroupInfoTemp = groupInfo;
                isDataReady();
            }
        });
        memberTemp = GroupTask.getInstance().getGroupMembersFromDb(getTargetId());
        isDataReady();
    }

    /**
     * Does nothing until both group info and members are present. It then drops the entry whose
     * member id equals the cached account, so the current user is not offered as a candidate. The
     * break right after remove matters, because continuing a for-each loop after removing from the
     * list risks a ConcurrentModificationException.
     */
    private void isDataReady() {
        if (mGroupInfoTemp != null && memberTemp != null) {
            for (GroupMemberInfo ele : memberTemp) {
                if (CacheTask.getInstance().getAccount().equals(ele.getMemberId())) {
                    memberTemp.remove(ele);
                    break;
                }
            }
            onDataReady(mGroupInfoTemp, memberTemp);
        }
    }

    @Override
    public void onGroupMemberItemClick(String itemId) {
        GroupMemberInfo groupMemberInfo = getGroupMemberInfo(itemId);//最新的群成员信息
        if (CacheTask.getInstance().getUserId().equals(groupMemberInfo.getMemberId())) {
            return;
        }
        PromptDialog promptDialog = PromptDialog.newInstance(this, String.format(getString(R.string.rce_group_owner_transfer_confirm), GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(getTargetId(), groupMemberInfo.getMemberId(), groupMemberInfo.getName())));
        promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                transferGroupOwner(groupMemberInfo.getMemberId());
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        promptDialog.show();

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    /**
     * The parameter carries the chosen member's id. When offline, only a toast is shown and no
     * request is sent.
     */
    private void transferGroupOwner(String groupMemberInfo) {
        if (!Utils.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
            return;
        }
        GroupTask.getInstance().transferGroupManager(getTargetId(), groupMemberInfo, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Toast.makeText(GroupTransferManagerActivity.this, getString(R.string.rce_group_owner_transfer_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("group_owner_transfer_success", true);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errCode) {
                super.onFalseOnUiThread(errCode);
                Toast.makeText(GroupTransferManagerActivity.this, getString(R.string.rce_group_owner_transfer_fail), Toast.LENGTH_SHORT).show();

            }
        });
    }


}
