/*
 * Lets the user pick staff and groups, then returns the chosen user ids to the calling activity.
 * handledBack expands each selected group into its non-robot members and appends each member once
 * after the directly picked users. Members come from a local database lookup first, with a server
 * request when the local record has no members. A CountDownLatch sized to the group count is
 * shared by all callbacks, and the callback that brings it to zero sets the result and finishes.
 * The static startSelectActivity overloads build the launching intent and start this screen for a
 * result with request code 102 or 107.
 */
package cn.rongcloud.select;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SelectPeopleOrGroup;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Staff-returning variant of the conversation picker: it overrides handledBack to expand picked
 * groups, and the unFold value it reads chooses which extra payload goes back to the caller.
 */
public class SelectStaffActivity extends SelectConversationActivity {
    private static final String TAG = "SelectStaffActivity";


    /**
     * Returns true on every path. With no groups the activity finishes before returning; otherwise
     * it finishes later, inside whichever asynchronous callback counts the latch down to zero.
     */
    @Override
    protected boolean handledBack(ArrayList<String> userIds, ArrayList<String> noGroupUserIds) {
        Log.e(TAG, "onClickConfirmButton handledBack start点击确定:"+ GsonUtil.getInstance().objToJson(noGroupUserIds));
        ArrayList<String> newUserIds = new ArrayList<>();
        // Used as a set of ids already in newUserIds (key and value are the same id). Members
        // found in several groups, or also picked directly, are appended only once.
        ConcurrentHashMap<String, String> selectIds = new ConcurrentHashMap<>();
        ArrayList<SelectPeopleOrGroup> unExpandList = new ArrayList<>();
        ArrayList<SelectPeopleOrGroup> partExpandList = new ArrayList<>();
        // Direct picks go first, so group members are appended after them in callback order.
        // Duplicates inside noGroupUserIds itself are not removed here.
        newUserIds.addAll(noGroupUserIds);
        for(String id : noGroupUserIds){
            selectIds.put(id, id);
        }
        // The branch is chosen by whether any groups were picked. With an empty userIds the result
        // is built synchronously in the else branch.
        if(userIds.size() > 0) {
            // Each group counts the latch down exactly once on every outcome: local success with
            // members, server success, server failure, or local failure. For example, with 3
            // groups the third completion to arrive sees a count of 0 and delivers the result.
            CountDownLatch cdl = new CountDownLatch(userIds.size());
            for(String id : userIds){
                // The group id is copied here so the nested server callback can record the group
                // summary under the right id.
                String currentGroupId = id;
                GroupTask.getInstance().getGroupWithMembersFromDBAsync(id, true, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        // Only a non-null group with a non-empty member list counts as resolved
                        // locally. A null group or an empty member list falls through to the
                        // server request below.
                        if(groupInfo != null && groupInfo.getMembers() != null && !groupInfo.getMembers().isEmpty()) {
                            int groupCount = 0;
                            for(GroupMemberInfo groupMemberInfo : groupInfo.getMembers()){
                                String memberId = groupMemberInfo.getMemberId();
                                // A cache miss gives null. That member is still counted and added
                                // to the ids, but no partial-expand entry is built for it.
                                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(memberId);
                                //添加判断 是否是机器人,去除机器人
                                if(staffInfo!=null&&UserType.ROBOT == staffInfo.getUserType()){
                                    continue;
                                }
                                // Counts every non-robot member, including ones already selected.
                                // For example, 5 members with 1 robot and 1 already picked gives a
                                // count of 4, while only 3 new ids are appended.
                                groupCount = groupCount + 1;
                                if(!selectIds.containsKey(memberId)){
                                    newUserIds.add(memberId);
                                    selectIds.put(memberId, memberId);
                                    addPartExpandStaffInformationList(staffInfo,memberId,partExpandList);
                                }
                            }
                            // The helper records a group summary only when unFold is 2, so in
                            // other modes this call does nothing.
                            addUnExpandGroupInformationList(currentGroupId, groupCount, groupInfo.getName(), unExpandList);
                            cdl.countDown();
                            // Checked right after countDown, so only the last group to finish
                            // delivers the result intent.
                            if(cdl.getCount() == 0) {
                                Log.e(TAG, "handledBack end");
                                Intent intent = new Intent();
                                intent.putStringArrayListExtra("selectedContactIds", newUserIds);
                                intent.putExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, unFold);
                                // In mode 1, the full merged id list is also sent under the
                                // pay-staff key. In mode 2, that key gets only the direct picks
                                // and the group summaries go with them. Any other mode sends only
                                // the first two extras.
                                if(unFold == 1){
                                    intent.putStringArrayListExtra("selectedAboutPayStaffContactIds",newUserIds);
                                }else if(unFold == 2){
                                    intent.putStringArrayListExtra("selectedAboutPayStaffContactIds", noGroupUserIds);
                                    intent.putParcelableArrayListExtra("selectedAboutPayGroupContactIds",unExpandList);
                                }
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }

                        }else {
                            // Requests the member list from the server because the local record
                            // was missing or had no members. The member loop below repeats the
                            // robot filtering and de-duplication of the local path.
                            GroupTask.getInstance().getGroupMembersListFromServer(currentGroupId, 1, 5000, new Callback<List<GroupMemberInfo>>() {
                                @Override
                                public void onSuccess(List<GroupMemberInfo> groupMemberInfos) {
                                    Log.d(TAG, "handledBack onSuccess222: "+GsonUtil.getInstance().objToJson(groupMemberInfos));
                                    int groupCount = 0;
                                    for(GroupMemberInfo groupMemberInfo : groupMemberInfos){
                                        String memberId = groupMemberInfo.getMemberId();
                                        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(memberId);
                                        //添加判断 是否是机器人,去除机器人
                                        if(staffInfo!=null&&UserType.ROBOT == staffInfo.getUserType()){
                                            continue;
                                        }
                                        groupCount = groupCount + 1;
                                        if(!selectIds.containsKey(memberId)){
                                            newUserIds.add(memberId);
                                            selectIds.put(memberId, memberId);
                                            addPartExpandStaffInformationList(staffInfo,memberId,partExpandList);
                                        }
                                    }
                                    // groupInfo may be null on this path, so the summary falls
                                    // back to an empty name.
                                    addUnExpandGroupInformationList(currentGroupId, groupCount, groupInfo!=null?groupInfo.getName():"", unExpandList);
                                    cdl.countDown();
                                    if(cdl.getCount() == 0){
                                        Intent intent = new Intent();
                                        intent.putStringArrayListExtra("selectedContactIds", newUserIds);
                                        intent.putExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, unFold);
                                        if(unFold == 1){
                                            intent.putStringArrayListExtra("selectedAboutPayStaffContactIds",newUserIds);
                                        }else if(unFold == 2){
                                            intent.putStringArrayListExtra("selectedAboutPayStaffContactIds", noGroupUserIds);
                                            intent.putParcelableArrayListExtra("selectedAboutPayGroupContactIds",unExpandList);
                                        }
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                }

                                @Override
                                public void onFail(RceErrorCode RceErrorCode) {
                                    // If the server request fails, the group adds no members but
                                    // still counts down. This way a failed group cannot stop the
                                    // result from being delivered.
                                    cdl.countDown();
                                    if(cdl.getCount() == 0){
                                        Intent intent = new Intent();
                                        intent.putStringArrayListExtra("selectedContactIds", newUserIds);
                                        // Unlike the success paths, these failure paths write the
                                        // unfold extra only when unFold is greater than 0.
                                        if(unFold > 0) {
                                            intent.putExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, unFold);
                                            if (unFold == 1) {
                                                intent.putStringArrayListExtra("selectedAboutPayStaffContactIds",newUserIds);
                                            } else if (unFold == 2) {
                                                intent.putStringArrayListExtra("selectedAboutPayStaffContactIds", noGroupUserIds);
                                                intent.putParcelableArrayListExtra("selectedAboutPayGroupContactIds", unExpandList);
                                            }
                                        }
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                }
                            });
                        }

                    }

                    @Override
                    public void onFail(RceErrorCode RceErrorCode) {
                        cdl.countDown();
                        if(cdl.getCount() == 0){
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("selectedContactIds", newUserIds);
                            if(unFold > 0) {
                                intent.putExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, unFold);
                                if (unFold == 1) {
                                    intent.putStringArrayListExtra("selectedAboutPayStaffContactIds",newUserIds);
                                } else if (unFold == 2) {
                                    intent.putStringArrayListExtra("selectedAboutPayStaffContactIds", noGroupUserIds);
                                    intent.putParcelableArrayListExtra("selectedAboutPayGroupContactIds", unExpandList);
                                }
                            }
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }
        }else {
            // With no groups, the pay-staff key always gets the direct picks regardless of unFold,
            // and no group summary list is attached.
            Intent intent = new Intent();
            intent.putStringArrayListExtra("selectedContactIds", newUserIds);
            intent.putExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, unFold);
            intent.putStringArrayListExtra("selectedAboutPayStaffContactIds", noGroupUserIds);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return true;
    }

    //完全展开
    private void addUnExpandGroupInformationList(String groupId, int count,
                                                 String name, ArrayList<SelectPeopleOrGroup> unExpandList){
      // Only in mode 2 is an entry built per group. conversationType 3 tags it as a group, and
      // count is the non-robot member total computed by the caller.
      if(unFold == 2){
          SelectPeopleOrGroup selPG = new SelectPeopleOrGroup();
          selPG.setConversationType(3);
          selPG.setCount(count);
          selPG.setTargetId(groupId);
          selPG.setName(name);
          unExpandList.add(selPG);
      }
    }
    //部分展开,单人信息
    private void addPartExpandStaffInformationList(StaffInfo staffInfo, String userid,
                                                   ArrayList<SelectPeopleOrGroup> partExpandList){
        // Only in mode 1, and only for members whose staff info is cached. It runs just for newly
        // appended members, so members that were already selected get no entry.
        if(unFold == 1&&staffInfo!=null){
            SelectPeopleOrGroup selPG = new SelectPeopleOrGroup();
            selPG.setMdmCode(userid);
            selPG.setName(staffInfo.getName());
            selPG.setAvatar(staffInfo.getPortraitUrl());
            String extra = staffInfo.getExtra();
            // The staff extra JSON supplies the sex and userName fields. A parse error or null
            // pointer is logged, and the entry is still added without those fields.
            if(!TextUtils.isEmpty(extra)){
                try {
                    StaffExtraInfo staffExtraInfo = new Gson().fromJson(extra, StaffExtraInfo.class);
                    if (staffExtraInfo != null) {
                        selPG.setSex(String.valueOf(staffExtraInfo.sex));
                        selPG.setDomainAccount(staffExtraInfo.userName);
                    }
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log",TAG,e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log",TAG,e.getMessage());
                }
            }
            // The entry is appended even when extra is empty or fails to parse, so it keeps at
            // least the id, name and avatar.
            partExpandList.add(selPG);
        }
    }

    /**
     * 跳转sel 页面
     * @param from 来源 activity
     * @param seld 已选中的id
     * @param disabledIds 屏蔽的id
     * @param directReturn 已选中是否包含自己
     * @param selectModel 选择模式
     */
    public static void startSelectActivity(Activity from, ArrayList<String> seld, ArrayList<String> disabledIds, boolean directReturn, CommonConstant.PickConst.SelectMode selectModel) {
        // This overload always allows removal, sends no unfold mode, and returns under request
        // code 102. The caller's onActivityResult must match that code.
        Intent intent = new Intent(from, SelectStaffActivity.class);
        intent.putExtra("selectedContactIds", seld);
        intent.putExtra("unSelectedContactIds", disabledIds);
        intent.putExtra("selectedContactContainsMe", directReturn);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectModel.value);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.STAFF.value);
        from.startActivityForResult(intent, 102);
        // The slide animation is set right after the launch so it applies to this transition.
        from.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    /**
     * 跳转sel 页面,带展开方式参数，1代表部分展开，2代表全部展开
     * @param from 来源 activity
     * @param seld 已选中的id
     * @param disabledIds 屏蔽的id
     * @param directReturn 已选中是否包含自己
     * @param selectModel 选择模式
     * @param conversationType 展开方式:1 部分展开，2 全部展开
     */
    public static void startSelectActivity(Activity from, ArrayList<String> seld, ArrayList<String> disabledIds, boolean directReturn, CommonConstant.PickConst.SelectMode selectModel,int conversationType) {
        // Only this overload passes the expand mode (1 partial, 2 full) that drives the extra
        // result payloads. It returns under request code 107, so callers must match that code
        // instead of 102.
        Intent intent = new Intent(from, SelectStaffActivity.class);
        intent.putExtra("selectedContactIds", seld);
        intent.putExtra("unSelectedContactIds", disabledIds);
        intent.putExtra("selectedContactContainsMe", directReturn);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectModel.value);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, conversationType);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.STAFF.value);
        from.startActivityForResult(intent, 107);
        from.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    /**
     * 跳转sel 页面
     * @param from 来源 activity
     * @param seld 已选中的id
     * @param disabledIds 屏蔽的id
     * @param directReturn 已选中是否包含自己
     * @param title sel title
     * @param selectModel 选择模式
     */
    public static void startSelectActivity(Activity from, ArrayList<String> seld, ArrayList<String> disabledIds, boolean directReturn, String title, CommonConstant.PickConst.SelectMode selectModel) {
        // Same as the first overload, plus a screen title passed under origin_title.
        Intent intent = new Intent(from, SelectStaffActivity.class);
        intent.putExtra("selectedContactIds", seld);
        intent.putExtra("unSelectedContactIds", disabledIds);
        intent.putExtra("selectedContactContainsMe", directReturn);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectModel.value);
        intent.putExtra("origin_title", title);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.STAFF.value);
        from.startActivityForResult(intent, 102);
        from.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    /**
     * 跳转sel 页面
     * @param from 来源 activity
     * @param seld 已选中的id
     * @param disabledIds 屏蔽的id
     * @param directReturn 已选中是否包含自己
     * @param canRemove 是否可取消
     * @param selectModel 选择模式
     */
    public static void startSelectActivity(Activity from, ArrayList<String> seld, ArrayList<String> disabledIds, boolean directReturn, boolean canRemove, CommonConstant.PickConst.SelectMode selectModel) {
        // The only overload that lets the caller decide whether preselected entries can be
        // removed. The others always pass true.
        Intent intent = new Intent(from, SelectStaffActivity.class);
        intent.putExtra("selectedContactIds", seld);
        intent.putExtra("unSelectedContactIds", disabledIds);
        intent.putExtra("selectedContactContainsMe", directReturn);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectModel.value);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, canRemove);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.STAFF.value);
        from.startActivityForResult(intent, 102);
        from.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }
}
