/*
 * Picks contacts and makes a conversation from them. The confirm button always adds the current
 * account to the picked ids. Two members in all open a private chat with the other person; three
 * or more go to the set-group-info screen with request code 20. Its RESULT_OK reply opens the new
 * group conversation and closes the task's activities. A single rate-limited toast reports when
 * the pick limit is reached.
 */
package cn.rongcloud.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.SearchAndMultiPickContactFragment;
import cn.rongcloud.picker.portal.ContactMultiPickActivity;

import io.rong.imkit.RongIM;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 創建群組
 *
 */
public class CreateGroupActivity extends ContactMultiPickActivity{

    /**
     * Time, in milliseconds, at which mToast was last shown; used to rate-limit repeats.
     */
    private long time;
    /**
     * Made once and reused, so repeated limit hits show the same toast.
     */
    private Toast mToast;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
    }


    @Override
    protected Fragment onResolvePickFragment() {
        return super.onResolvePickFragment();
    }

    @Override
    public void onPickStaffOverMaxLimit(int max) {
        if (mToast == null) {
            // The text uses the configured group maximum, not the max argument.
            mToast = Toast.makeText(this, String.format(getString(R.string.rce_group_member_maximum), RongConfigCenter.featureConfig().getGroupMaxLimitCount()), Toast.LENGTH_SHORT);
            mToast.show();
            time = System.currentTimeMillis();
        } else {
            // Re-shows only after more than 3000 ms: hits at 0 ms and 2500 ms show one toast, and
            // a further hit at 3100 ms shows it again.
            if (System.currentTimeMillis() - time > 3000) {
                mToast.show();
                time = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void updateCountView() {
        super.updateCountView();
        int selectedSize = PickManager.getInstance().getCheckedStaffIds().size();
        // Shows how many staff ids PickManager holds as checked.
        countTextView.setText(getString(R.string.rce_selected_contacts_count, selectedSize));
    }

    @Override
    protected void onClickConfirmButton(List<String> checkedStaff) {
        ArrayList<String> members = new ArrayList<>();
        // Copied into a new list so that adding the current account never changes the caller's
        // list.
        members.addAll(checkedStaff);
        //将当前userId添加到群成员中
        if (!members.contains(CacheTask.getInstance().getAccount())) {
            members.add(CacheTask.getInstance().getAccount());
        }
        createGroup(members);
    }

    private void createGroup(ArrayList<String> result) {
        if(result != null){
            // A list of one or zero members does nothing, so picking no one leaves the screen
            // open.
            if(result.size() > 1){
                if(result.size() == 2){
                    String userId = result.get(0);
                    // With two members, takes the one that is not the current user: if the first
                    // entry is the user's own id, the second is used.
                    if(userId.equals(CacheTask.getInstance().getMyStaffInfo().getUserId())){
                        userId = result.get(1);
                    }
                    UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            // Uses the alias when it is set and falls back to the name, for the
                            // chat title.
                            String alias = !TextUtils.isEmpty(staffInfo.getAlias())?staffInfo.getAlias():staffInfo.getName();
                            IMTask.IMKitApi.startPrivateChat(CreateGroupActivity.this,staffInfo.getUserId(),alias);
                            finish();
                        }
                    });
                } else{
                    // 请求码 20：设置群信息
                    RouteUtils.routeToSetGroupInfoActivity(this, result, 20);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 20:
                    // Request 20 expects the new group's TARGET_ID and NAME extras in the returned
                    // Intent.
                    String groupId = data.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
                    String groupName = data.getStringExtra(CommonConstant.ContactConst.NAME);
                    RongIM.getInstance().startConversation(this, Conversation.ConversationType.GROUP, groupId, groupName);
                    // Closes the activities below this one in the same task, so back from the new
                    // group chat does not return to the picker.
                    finishAffinity();
                    finish();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // Other request codes, and results other than RESULT_OK, go to the base class
            // unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected SearchAndMultiPickContactFragment onResolveSearchFragment() {
        // Gives a new search fragment each time it is called.
        return new SearchAndMultiPickContactFragment();
    }
}
