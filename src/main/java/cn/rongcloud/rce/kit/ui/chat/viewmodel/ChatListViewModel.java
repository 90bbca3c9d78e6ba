/*
 * Builds the list of messages set aside for later handling and keeps their display names and
 * portraits current. getHandleDelayConversationList reads the entries from the local store and
 * fills in name and portrait for each target type: file transfer robot, staff or group. It drops
 * some group entries, publishes the shared list through mConversationListLiveData and records its
 * size in handleDelayCount. The view model is registered as a user-data observer for its whole
 * life. Staff and group updates patch matching entries in place and report only the row index
 * through mConversationRefreshEventLiveData. A server delete either emits a DeleteEvent for one
 * position or triggers a full reload.
 */
package cn.rongcloud.rce.kit.ui.chat.viewmodel;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.event.DeleteEvent;
import cn.rongcloud.utils.GsonUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.LaterDealWithMessageInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ChatListViewModel extends AndroidViewModel implements UserDataCacheManager.UserDataObserver {

    /**
     * This single list instance is what observers receive. It is cleared and refilled rather than
     * replaced, so observers always hold the same object, and the indices sent by
     * refreshSingleConversation point into it.
     */
    private List<LaterDealWithMessageInfo> mUiConversationList = new ArrayList<>();

    protected MediatorLiveData<List<LaterDealWithMessageInfo>> mConversationListLiveData = new MediatorLiveData<>();
    protected MediatorLiveData<Integer> mConversationRefreshEventLiveData = new MediatorLiveData<>();
    protected MediatorLiveData<PageEvent> mConversationChangedLiveData = new MediatorLiveData<>();
    
    //稍后处理会话总数
    private int handleDelayCount;

    /**
     * Constructor
     *
     * @param application Application.
     */
    public ChatListViewModel(Application application) {
        super(application);
        // Paired with the removal in onCleared, so the observer stays registered only while this
        // view model lives.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
    }

    public MediatorLiveData<List<LaterDealWithMessageInfo>> getConversationListLiveData() {
        return mConversationListLiveData;
    }

    public MediatorLiveData<PageEvent> getConversationChangedLiveData() {
        return mConversationChangedLiveData;
    }

    public MediatorLiveData<Integer> getConversationRefreshEventLiveData() {
        return mConversationRefreshEventLiveData;
    }

    public void deleteMessageLaterDealWithFromServerByUID(int position, String messageUid) {
        // On success only one row is reported, through a DeleteEvent that carries the caller's
        // position. The local list and handleDelayCount are left unchanged here; the count can be
        // lowered with minusHandleDelayCount.
        FavoritesTask.getInstance().deleteMessageLaterDealWithFromServerByUID(messageUid, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object data) {
                mConversationChangedLiveData.setValue(new DeleteEvent(position));
            }
        });
    }

    public void deleteMessageLaterDealWithBatch(List<String> messageUidList) {
        // After a batch delete the whole list is rebuilt from the local store, which also resets
        // handleDelayCount.
        FavoritesTask.getInstance().deleteMessageLaterDealWithBatch(messageUidList, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object data) {
                getHandleDelayConversationList();
            }
        });
    }
    
    /**
     * Subtracts with no floor, so a count of 3 minus 5 returns -2. Returns the new count.
     */
    public int minusHandleDelayCount(int count){
        handleDelayCount -= count;
        return handleDelayCount;
    }

    
    //获取稍后处理会话
    public void getHandleDelayConversationList() {
        // Clearing first and refilling after the loop keeps the instance that is shared with
        // observers.
        mUiConversationList.clear();
        List<LaterDealWithMessageInfo> laterDealWithMessageInfos = FavoritesTask.getInstance().getMessageLaterDealWithFromDB();
        List<LaterDealWithMessageInfo> list = new ArrayList<>();
        Log.d("1213", "稍后处理getHandleDelayConversationList: " + GsonUtil.getInstance().objToJson(laterDealWithMessageInfos));
        // Entries keep the order in which the local store returns them. Each one is either added
        // to the new list or skipped.
        for (LaterDealWithMessageInfo messageInfo : laterDealWithMessageInfos) {
            String targetId = messageInfo.getLaterDealWithContentInfo().getTargetId();
            //文件传输助手
            if (TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                messageInfo.setName(BaseApplication.getContext().getResources().getString(R.string.comm_file_transfer));
                messageInfo.setPortraitUrlRes(R.drawable.qf_ic_file_transfer);
                messageInfo.setPortraitUrl("");
                SLog.d("Teams-Log", "ChatListViewModel", "稍后处理getHandleDelayConversationList 机器人添加到新集合:" + GsonUtil.getInstance().objToJson(messageInfo),true);
                Log.d("1213", "稍后处理getHandleDelayConversationList 机器人添加到新的集合: " + GsonUtil.getInstance().objToJson(messageInfo));
                list.add(messageInfo);
            } else if (!TextUtils.isEmpty(targetId) && targetId.startsWith("MDEP")) {
                //人员会话
                StaffInfo userInfo = UserDataCacheManager.getInstance().getStaffInfo(targetId);
                // Targets starting with MDEP are treated as staff. They stay in the list even when
                // the cache has no StaffInfo for them yet, and onStaffUpdate can fill in their
                // name and portrait when an update arrives.
                if (userInfo != null) {
                    messageInfo.setName(userInfo.getName());
                    messageInfo.setPortraitUrl(userInfo.getPortraitUrl());
                }
                Log.d("1213", "稍后处理getHandleDelayConversationList会话是人添加到新的集合: " + GsonUtil.getInstance().objToJson(messageInfo));
                list.add(messageInfo);
            } else {
                //群会话
                GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(targetId);
                // A group entry is kept if the current user is a member, or if the user is not a
                // member but the cached member list is null or empty. It is dropped only when the
                // user is not a member and members are listed. When no GroupInfo is cached, the
                // entry is kept with its stored name and portrait.
                if (groupInfo != null) {
                    //判断当前人还在不在群中
                    if (GroupTask.getInstance().isMemberInGroup(targetId, RongIM.getInstance().getCurrentUserId())) {
                        //人还在群中，正常展示保留该会话
                        messageInfo.setName(groupInfo.getName());
                        messageInfo.setPortraitUrl(groupInfo.getPortraitUrl());
                        Log.d("1213", "稍后处理getHandleDelayConversationList 人还在群组添加到新的集合: " + GsonUtil.getInstance().objToJson(messageInfo));
                        list.add(messageInfo);
                    } else {
                        List<GroupMemberInfo> members = groupInfo.getMembers();
                        if (members == null || members.size() == 0) {
                            //人不在群中并且群成员是空的，保留这个会话
                            messageInfo.setName(groupInfo.getName());
                            messageInfo.setPortraitUrl(groupInfo.getPortraitUrl());
                            SLog.d("Teams-Log", "ChatListViewModel", "稍后处理getHandleDelayConversationList 群组成员为空，添加到新集合:" + GsonUtil.getInstance().objToJson(messageInfo),true);
                            list.add(messageInfo);
                            continue;
                        } else {
                            //人不在群中，群成员有数据，直接过滤掉
                            SLog.e("Teams-Log", "稍后处理getHandleDelayConversationList", RongIM.getInstance().getCurrentUserId() + "不在群" + targetId + "中");
                        }
                    }
                } else {
                    SLog.e("Teams-Log", "稍后处理getHandleDelayConversationList", RongIM.getInstance().getCurrentUserId() + "不在群" + targetId + "中");
                    list.add(messageInfo);
                }
            }
        }
        // Counts only the kept entries. For example, 5 stored entries with one group dropped give
        // 4.
        handleDelayCount= list.size();
        mUiConversationList.addAll(list);
        refreshConversationList();
    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {
        // Every matching entry is patched. Two saved messages from the same person therefore
        // trigger two row refreshes.
        if (staffInfo == null) {
            return;
        }
        for (int i = 0; i < mUiConversationList.size(); i++) {
            LaterDealWithMessageInfo daoData = mUiConversationList.get(i);
            if (daoData == null) {
                continue;
            }
            if (TextUtils.equals(daoData.getLaterDealWithContentInfo().getTargetId(), staffInfo.getUserId())) {
                daoData.setName(staffInfo.getName());
                daoData.setPortraitUrl(staffInfo.getPortraitUrl());
                refreshSingleConversation(i);
            }
        }
    }

    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        if (mUiConversationList == null || mUiConversationList.isEmpty()) {
            return;
        }
        for (int i = 0; i < mUiConversationList.size(); i++) {
            LaterDealWithMessageInfo daoData = mUiConversationList.get(i);
            if (daoData == null || daoData.getLaterDealWithContentInfo() == null) {
                continue;
            }
            // Matching is by target id, so an entry that was filtered out of the list never
            // receives updates.
            if (TextUtils.equals(daoData.getLaterDealWithContentInfo().getTargetId(), groupInfo.getId())) {
                daoData.setName(groupInfo.getName());
                daoData.setPortraitUrl(groupInfo.getPortraitUrl());
                refreshSingleConversation(i);
            }
        }
    }

    /**
     * The remaining observer callbacks do nothing. Only staff and group-info changes affect this
     * list.
     */
    @Override
    public void onGroupUpdate(Group group) {

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }

    @Override
    public void onUserUpdate(UserInfo userInfo) {

    }

    private void refreshConversationList() {
        // LiveData allows setValue only on the main thread, so other threads use postValue.
        // postValue delivers later and can merge rapid posts into the last value.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            mConversationListLiveData.setValue(mUiConversationList);
        } else {
            mConversationListLiveData.postValue(mUiConversationList);
        }
    }

    private void refreshSingleConversation(int position) {
        // Same thread choice as above. With postValue, two quick refreshes from a background
        // thread may deliver only the last index.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            mConversationRefreshEventLiveData.setValue(position);
        } else {
            mConversationRefreshEventLiveData.postValue(position);
        }
    }
}
