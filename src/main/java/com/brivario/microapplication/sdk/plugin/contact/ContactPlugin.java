/*
 * Connects contact and chat requests from a web page to native IM screens. Each picker method
 * stores its callback in mPluginCallback and launches a staff or group-member picker under a
 * request code. handleActivityResult later turns the returned ids or parcels into lists of maps
 * and reports them through that stored callback. init must run first, because it supplies the host
 * activity that every launch needs. startConversation works apart from the pickers: it picks a
 * conversation type, checks group membership in the local database and opens the chat, optionally
 * at a given message's sent time.
 */
package com.brivario.microapplication.sdk.plugin.contact;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.R;
import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.SelectMembersInfo;
import io.rong.imkit.model.SelectPeopleOrGroup;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class ContactPlugin implements IContactPlugin {

    /**
     * Static, so shared by every plugin instance. startCreateGroupActivity sets it true and
     * selectPeople sets it false. While it is true, handleActivityResult does not report selections
     * that come back on request 102.
     */
    private static boolean isCreateGroup;
    /**
     * Taken from the web view in init. When it is null, mActivity stays null and no picker or chat
     * can be launched.
     */
    private OnWebViewControlListener listener;
    /**
     * Host activity that every picker and conversation is started from. It is null until init
     * finds a listener.
     */
    private Activity mActivity;

    /**
     * Holds only the latest caller. Each picker method overwrites it, so a result is reported to
     * whichever request was started last, whatever request code it came back on.
     */
    private IPluginCallback mPluginCallback;

    @Override
    public ContactPlugin init(JSBridgeWebView jsBridgeWebView) {
        listener = jsBridgeWebView.getWebControlListener();
        if (listener != null) {
            mActivity = listener.getHostActivity();
        }
        return this;
    }

    @Override
    public void selectPeople(boolean isSelected, List<String> selectedPeople, IPluginCallback callback) {

        mPluginCallback = callback;
        // Clearing the shared flag lets the 102 result reach the callback. Otherwise a true left
        // over from createGroupChat would suppress it.
        isCreateGroup = false;
        // The file transfer robot must never be offered for selection
        List<String> lists = new ArrayList<>(selectedPeople);
        lists.add(FeatureConfigManager.getInstance().getFileTransferRobotId());

        // Returns null when no activity is routed for this type. In that case nothing is launched
        // and only an error is logged.
        Class clazz = RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.SelectStaffActivity);
        if (clazz != null && mActivity != null) {
            startSelectActivity(mActivity,
                    clazz,
                    new ArrayList<>(selectedPeople),
                    new ArrayList<>(lists),
                    true,
                    isSelected ? CommonConstant.PickConst.SelectMode.MULTI : CommonConstant.PickConst.SelectMode.SINGLE);
        } else {
            SLog.e("Teams-Log", TAG, "activity 未在 ProviderConfig中注册");
        }

    }

    /**
     * Packs the picker extras. Preselected ids may be removed by the user, and results come back
     * in STAFF mode under the same "selectedContactIds" key that handleActivityResult reads for
     * request 102.
     */
    public static void startSelectActivity(Activity activity,
                                           Class<? extends Activity> tClass,
                                           ArrayList<String> selectedContactIds,
                                           ArrayList<String> unSelectedContactIds,
                                           boolean isSelectedContactContainsMe,
                                           CommonConstant.PickConst.SelectMode selectMode) {
        Intent intent = new Intent(activity, tClass);
        intent.putExtra("selectedContactIds", selectedContactIds);
        intent.putExtra("unSelectedContactIds", unSelectedContactIds);
        intent.putExtra("selectedContactContainsMe",
                isSelectedContactContainsMe);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectMode.value);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.STAFF.value);
        // This code must match the 102 branch in handleActivityResult, or the selection is
        // ignored.
        activity.startActivityForResult(intent,
                102);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);

    }

    @Override
    public void select(boolean isSelected, int count, List<String> selectedPeople, IPluginCallback callback) {

        mPluginCallback = callback;
        List<String> lists = new ArrayList<>(selectedPeople);
        lists.add(FeatureConfigManager.getInstance().getFileTransferRobotId());

        Class clazz = RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.SelectStaffActivity);
        if (clazz != null && mActivity != null) {
            startSelectActivity(mActivity,
                    clazz,
                    new ArrayList<>(selectedPeople),
                    new ArrayList<>(lists),
                    true,
                    isSelected ? CommonConstant.PickConst.SelectMode.MULTI : CommonConstant.PickConst.SelectMode.SINGLE,
                    count);
        } else {
            SLog.e("Teams-Log", TAG, "activity 未在 ProviderConfig中注册");
        }


    }

    /**
     * Same extras as the other overload plus SELECTED_UNFOLD. handleActivityResult reads that key
     * back with a default of 0 and only handles the values 1 and 2.
     */
    public static void startSelectActivity(Activity activity,
                                           Class<? extends Activity> tClass,
                                           ArrayList<String> selectedContactIds,
                                           ArrayList<String> unSelectedContactIds,
                                           boolean isSelectedContactContainsMe,
                                           CommonConstant.PickConst.SelectMode selectMode,
                                           int unfold) {
        Intent intent = new Intent(activity, tClass);
        intent.putExtra("selectedContactIds", selectedContactIds);
        intent.putExtra("unSelectedContactIds", unSelectedContactIds);
        intent.putExtra("selectedContactContainsMe",
                isSelectedContactContainsMe);
        intent.putExtra(CommonConstant.PickConst.SELECT_MODE, selectMode.value);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, true);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, unfold);
        intent.putExtra(CommonConstant.PickConst.SELECT_BACK_MODE, CommonConstant.PickConst.SelectBackMode.STAFF.value);
        // Matches the 107 branch, which reads the group and staff lists chosen by the unfold
        // value.
        activity.startActivityForResult(intent,
                107);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);

    }

    @Override
    public void selectGroupMembers(boolean isSelected, List<String> selectedStaff, List<String> disabledStaff, String groupId, IPluginCallback callback) {
        SLog.d("Teams-Log", TAG, "执行selectGroupMembers方法", true);
        mPluginCallback = callback;

        Class clazz = RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.GroupMemberListEditActivity);
        if (clazz != null && mActivity != null) {
            startGroupSelectActivity(mActivity,
                    clazz,
                    new ArrayList<>(selectedStaff),
                    new ArrayList<>(disabledStaff),
                    groupId,
                    isSelected,
                    CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM_IM_CONTACT);
        } else {
            SLog.e("Teams-Log", TAG, "activity 未在 ProviderConfig中注册");
        }
    }

    /**
     * The slide animation is passed as an ActivityOptions bundle to startActivityForResult, rather
     * than through overridePendingTransition after the start.
     */
    public static void startGroupSelectActivity(Activity activity,
                                                Class<? extends Activity> tClass,
                                                ArrayList<String> selectStaffs,
                                                ArrayList<String> disableStaffs,
                                                String groupId,
                                                boolean isSelected,
                                                String selectFrom) {
        Intent intent = new Intent(activity, tClass);
        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
        intent.putExtra(CommonConstant.ContactConst.IS_SELECT, isSelected);
        intent.putExtra(CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM, selectFrom);
        intent.putExtra("selectedContactIds", selectStaffs);
        intent.putExtra("selectedContactExcludeIds", disableStaffs);

        // Matches the 103 branch of handleActivityResult.
        activity.startActivityForResult(intent,
                103,
                ActivityOptions.makeCustomAnimation(activity,
                        R.anim.dialog_right_in,
                        R.anim.dialog_right_out).toBundle());
    }

    @Override
    public void startConversation(String id, int conversationType, String joinInfo, String messageUid, IPluginCallback callback) {

        try {


            Conversation.ConversationType type = Conversation.ConversationType.PRIVATE;
            if (conversationType == 1) {
                type = Conversation.ConversationType.PRIVATE;
            } else if (conversationType == 3) {
                type = Conversation.ConversationType.GROUP;
            } else if (conversationType == 7) {
                type = Conversation.ConversationType.APP_PUBLIC_SERVICE;
            }

            boolean isAdd = false;
            if (conversationType == 3) {
                // Reads the local database only. A null or empty member list leaves isAdd false,
                // so the user is treated as a non-member.
                List<GroupMemberInfo> members = GroupTask.getInstance().getGroupMembersFromDb(id);
                if (members != null && !members.isEmpty()) {
                    isAdd = isExistMeForGroup(members);
                }

                if (isAdd) {
                    startConversationWithDeal(id, messageUid, callback, type);
                } else {
                    // Not a member yet: open the join page when join info is given
                    if (!TextUtils.isEmpty(joinInfo)) {
                        RouteUtils.routeToJoinGroupsActivity(mActivity, id, joinInfo);
                        // Success is reported as soon as the join page is opened, not after the
                        // user joins.
                        callback.onSuccess(new Object());
                    } else {
                        // Without join info, a non-member is sent straight to the conversation
                        // anyway.
                        startConversationWithDeal(id, messageUid, callback, type);
                    }
                }
            } else {
                startConversationWithDeal(id, messageUid, callback, type);
            }
        } catch (ActivityNotFoundException e) {
            callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
        }


    }

    /**
     * Returns true on the first member whose id equals the logged-in user id from CacheTask. Null
     * entries and empty ids are skipped, so an all-empty list gives false.
     */
    private boolean isExistMeForGroup(List<GroupMemberInfo> list) {
        for (GroupMemberInfo info : list) {
            if (info == null || TextUtils.isEmpty(info.getMemberId())) {
                continue;
            }
            if (TextUtils.equals(info.getMemberId(), CacheTask.getInstance().getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without messageUid, the chat opens at its default position and success is reported at once.
     * Otherwise the message is looked up asynchronously, and the callback fires only from the
     * lookup result.
     */
    private void startConversationWithDeal(String id, String messageUid, IPluginCallback callback, Conversation.ConversationType finalType) {

        if (TextUtils.isEmpty(messageUid)) {
            RongIM.getInstance().startConversation(mActivity, finalType, id, "");
            callback.onSuccess(new Object());
        } else {
            RongIMClient.getInstance().getMessageByUid(messageUid, new RongIMClient.ResultCallback<Message>() {
                @Override
                public void onSuccess(Message message) {
                    if (message == null) {
                        // If no message is found, the chat is not opened and a failure is
                        // reported.
                        callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    } else {
                        RongIM.getInstance().startConversation(mActivity, finalType, id, "", message.getSentTime());
                        callback.onSuccess(new Object());
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // If the lookup fails, the chat still opens at its default position, yet the
                    // caller is told the call failed.
                    RongIM.getInstance().startConversation(mActivity, finalType, id, "");
                    callback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                }
            });
        }
    }

    @Override
    public void createGroupChat(List<String> selectedPeople, IPluginCallback callback) {
        mPluginCallback = callback;
        startCreateGroupActivity(selectedPeople);
    }

    @Override
    public void selectPeopleAndShare(int count, IPluginCallback callback) {

    }

    /**
     * Sets the shared flag and opens the picker in multi mode with selectedContactContainsMe
     * false. While the flag stays true, the 102 result is gathered but never passed to
     * mPluginCallback.
     */
    public void startCreateGroupActivity(List<String> selectStaff) {
        isCreateGroup = true;
        List<String> lists = new ArrayList<>(selectStaff);
        lists.add(FeatureConfigManager.getInstance().getFileTransferRobotId());

        Class clazz = RouteUtils.getRouteToActivity(RouteUtils.RongActivityType.SelectStaffActivity);
        if (clazz != null && mActivity != null) {
            startSelectActivity(mActivity,
                    clazz,
                    new ArrayList<>(selectStaff),
                    new ArrayList<>(lists),
                    false,
                    CommonConstant.PickConst.SelectMode.MULTI);
        } else {
            SLog.e("Teams-Log", TAG, "activity 未在 ProviderConfig中注册");
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 102) {
                List<String> selectStaffIds = data.getStringArrayListExtra("selectedContactIds");

                List<Map<String, Object>> checkedPeople = new ArrayList<>();
                // The latch is sized to the number of ids and counted down once per lookup, on
                // success or failure. The lookup that brings it to zero reports the list. For
                // example, 3 ids with one failed lookup report 2 maps.
                CountDownLatch countDownLatch = new CountDownLatch(selectStaffIds.size());

                for (String staffId : selectStaffIds) {
                    UserDataCacheManager.getInstance().getStaffInfo(staffId, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo result) {
                            addStaff(checkedPeople, result);
                            countDownLatch.countDown();
                            // The flag is read when the last lookup finishes, not when the picker
                            // was launched. A later call that changes it therefore changes whether
                            // this result is reported.
                            if (countDownLatch.getCount() == 0 && !isCreateGroup) {
                                if (mPluginCallback != null) {
                                    mPluginCallback.onSuccess(checkedPeople);
                                }

                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode e) {
                            super.onFailOnUiThread(e);
                            countDownLatch.countDown();
                            if (countDownLatch.getCount() == 0 && !isCreateGroup) {
                                if (mPluginCallback != null) {
                                    // A failed lookup still counts toward completion. The report
                                    // is onSuccess with whatever was gathered.
                                    mPluginCallback.onSuccess(checkedPeople);
                                }

                            }
                        }
                    });
                }

            } else if (requestCode == 103) {
                // A missing or empty parcel list is reported as a failure right away.
                final List<SelectMembersInfo> selectList = data.getParcelableArrayListExtra(CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_LIST);
                if (selectList == null || selectList.isEmpty()) {

                    if (mPluginCallback != null) {
                        mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                    return;
                }

                // The list is converted on a worker thread, so the callback runs on that thread
                // and not on the UI thread.
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        selectStaff(selectList, mPluginCallback);
                    }
                });
            } else if (requestCode == 107) {

                // With the default of 0, or any value other than 1 or 2, both lists stay null.
                // dealPaySelect then reports a failure.
                int unfold = data.getIntExtra(CommonConstant.ContactConst.SELECTED_UNFOLD, 0);
                List<SelectPeopleOrGroup> checkedGroupList = null;
                List<String> checkStaffList = null;
                if (unfold == 1) {
                    // For unfold 1, the groups come from the information key. For unfold 2, they
                    // come from the group key. The staff ids use the same key in both cases.
                    checkedGroupList = data.getParcelableArrayListExtra("selectedAboutPayStaffInformationContactIds");
                    checkStaffList = data.getStringArrayListExtra("selectedAboutPayStaffContactIds");
                } else if (unfold == 2) {
                    checkedGroupList = data.getParcelableArrayListExtra("selectedAboutPayGroupContactIds");
                    checkStaffList = data.getStringArrayListExtra("selectedAboutPayStaffContactIds");
                }

                dealPaySelect(checkStaffList, checkedGroupList);


            }

        }

    }

    /**
     * Merges the chosen groups and staff into one list of maps and reports it through
     * mPluginCallback. It fails when both inputs are null or empty.
     */
    private void dealPaySelect(List<String> checkStaffList, List<SelectPeopleOrGroup> checkedGroupList) {

        if ((checkStaffList == null || checkStaffList.isEmpty()) && (checkedGroupList == null || checkedGroupList.isEmpty())) {
            if (mPluginCallback != null) {
                mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            }

            return;
        } else {

            List<Map<String, Object>> finalCheckedGroupList = new ArrayList<>();

            if (checkStaffList != null && !checkStaffList.isEmpty()) {
                // When there are staff ids, the group maps are added on the worker thread before
                // any lookup starts, so every group entry comes before the staff entries.
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only staff lookups are counted. The last lookup, on success or failure,
                        // reports the whole list from its UI-thread callback.
                        CountDownLatch countDownLatch = new CountDownLatch(checkStaffList.size());

                        addGroupInformation(finalCheckedGroupList, checkedGroupList);

                        for (String staffId : checkStaffList) {
                            UserDataCacheManager.getInstance().getStaffInfo(staffId, new SimpleResultCallback<StaffInfo>() {
                                @Override
                                public void onSuccessOnUiThread(StaffInfo result) {
                                    addStaff(finalCheckedGroupList, result);
                                    countDownLatch.countDown();
                                    if (countDownLatch.getCount() == 0) {
                                        if (mPluginCallback != null) {
                                            mPluginCallback.onSuccess(finalCheckedGroupList);
                                        }
                                    }
                                }

                                @Override
                                public void onFailOnUiThread(RceErrorCode e) {
                                    super.onFailOnUiThread(e);
                                    countDownLatch.countDown();
                                    if (countDownLatch.getCount() == 0) {
                                        if (mPluginCallback != null) {
                                            mPluginCallback.onSuccess(finalCheckedGroupList);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                if (checkedGroupList != null && !checkedGroupList.isEmpty()) {
                    // With groups only, no lookup is needed, so the result is reported at once on
                    // the calling thread.
                    addGroupInformation(finalCheckedGroupList, checkedGroupList);
                    if (mPluginCallback != null) {
                        mPluginCallback.onSuccess(finalCheckedGroupList);
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                }
            }
        }


    }

    /**
     * Turns each non-null selection into a map of count, targetId, conversationType and name. An
     * exception while building one entry is logged, and only that entry is dropped.
     */
    private static void addGroupInformation(List<Map<String, Object>> resultLists, List<SelectPeopleOrGroup> selectLists) {
        if (selectLists != null && !selectLists.isEmpty()) {

            for (SelectPeopleOrGroup selectedGroup : selectLists) {
                if (selectedGroup == null) {
                    continue;
                }
                try {
                    final Map<String, Object> groupData = new HashMap<>();
                    groupData.put("count", selectedGroup.getCount());
                    groupData.put("targetId", selectedGroup.getTargetId());
                    groupData.put("conversationType", selectedGroup.getConversationType());
                    groupData.put("name", selectedGroup.getName());
                    resultLists.add(groupData);
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }
            }
        }
    }


    /**
     * Maps userId to mdmCode, name to name and portraitUrl to avatar. sex and domainAccount are
     * added only when extra is non-empty JSON; optInt gives 0 and optString gives an empty string
     * for missing keys. Malformed JSON throws before the add, so that staff member is left out
     * entirely.
     */
    private void addStaff(List<Map<String, Object>> resultLists, StaffInfo staffInfo) {
        if (staffInfo == null) {
            return;
        }
        try {
            final Map<String, Object> staffData = new HashMap<>();
            staffData.put("mdmCode", staffInfo.getUserId());
            staffData.put("name", staffInfo.getName());
            staffData.put("avatar", staffInfo.getPortraitUrl());

            if (!TextUtils.isEmpty(staffInfo.getExtra())) {
                JSONObject object = new JSONObject(staffInfo.getExtra());
                int sex = object.optInt("sex");
                String domainAccount = object.optString("userName");
                staffData.put("sex", sex);
                staffData.put("domainAccount", domainAccount);
            }

            resultLists.add(staffData);
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, e.getMessage());
        }

    }

    /**
     * Builds the same keys as addStaff, but reads them straight from the parcels with no lookup.
     * It calls onSuccess even when every entry was skipped, which gives an empty list.
     */
    private void selectStaff(List<SelectMembersInfo> selectList, IPluginCallback callback) {
        List<Map<String, Object>> resultLists = new ArrayList<>();
        for (SelectMembersInfo selectedMember : selectList) {
            if (selectedMember == null) {
                continue;
            }
            try {
                final Map<String, Object> memberData = new HashMap<>();
                memberData.put("mdmCode", selectedMember.getMdmCode());
                memberData.put("name", selectedMember.getName());
                memberData.put("avatar", selectedMember.getAvatar());
                memberData.put("sex", selectedMember.getSex());
                memberData.put("domainAccount", selectedMember.getDomainAccount());
                resultLists.add(memberData);
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        if (callback != null) {
            callback.onSuccess(resultLists);
        }

    }
}
