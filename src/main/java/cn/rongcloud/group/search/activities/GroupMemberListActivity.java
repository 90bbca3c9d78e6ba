/*
 * Shows a group's members in a list fragment and a search fragment, both fed from one member list
 * that this activity loads and keeps current. On every resume it fetches the group by the id from
 * the launch intent, stores the group info, filters and sorts the members, then hands the list to
 * both fragments on the UI thread. EventBus events either refetch the whole group or patch one
 * member's name and portrait in place, then refresh both fragments. The fragments call back
 * through the provider and listener interfaces this class implements, and the edit subclass
 * overrides those to add checking.
 */
package cn.rongcloud.group.search.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.group.search.fragments.GroupMemberListFragment;
import cn.rongcloud.group.search.fragments.GroupMemberSearchFragment;
import cn.rongcloud.group.search.interfaces.GroupMemberCheckStatusProvider;
import cn.rongcloud.group.search.interfaces.GroupMemberInfoProvider;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemCheckListener;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemClickListener;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.BaseSearchableActivity;
import cn.rongcloud.searchx.SearchSupportFragment;
import cn.rongcloud.utils.GsonUtil;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupMemberListActivity extends BaseSearchableActivity implements
        GroupMemberCheckStatusProvider, OnGroupMemberItemCheckListener, OnGroupMemberItemClickListener, GroupMemberInfoProvider {

    private GroupMemberListFragment contentFragment;
    private GroupMemberSearchFragment searchFragment;
    private String targetId;
    /**
     * Member id to member info, used for lookups by the fragments and the staff-update handler. It
     * holds the same objects as allMembers, so an edit made through it shows in the list. With
     * duplicate ids the last one wins here, while the list keeps both.
     */
    private HashMap<String, GroupMemberInfo> allMap = new HashMap<>();
    /**
     * Filtered, sorted list handed to both fragments; it is cleared and refilled in place on each
     * load, so the same instance is reused.
     */
    private ArrayList<GroupMemberInfo> allMembers = new ArrayList<>();
    /**
     * Select mode from the intent; when true, the current user and robots are left out of the
     * list.
     */
    private boolean isSelected;
    public String fromPage;
    public ArrayList<String> pickedUserIds;
    public ArrayList<String> excludeIds;
    private GroupInfo mGroupInfo;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // Fragments are built and wired before the base setup, so onResolveContentFragment and
        // onResolveSearchFragment return them instead of null.
        initFragments(getIntent());
        super.createApp(savedInstanceState);
        // Paired with the unregister in onDestroy; the two subscriber methods receive events only
        // between these calls.
        EventBus.getDefault().register(this);
    }

    protected void onDataReady(GroupInfo groupChatInfo, List<GroupMemberInfo> groupMemberInfos) {
        // Group info must be set first, because updateAllMembersData reads the manager id from
        // mGroupInfo for every member.
        setGroupInfo(groupChatInfo);
        updateAllMembersData(groupMemberInfos);
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                contentFragment.onDataReady(allMembers);
                searchFragment.onDataReady(allMembers);
            }
        });
    }

    /**
     * Rebuilds allMembers and allMap from a fresh member list. A null or empty input leaves both
     * empty and skips sorting. The current account and robot users are skipped when the screen was
     * opened from the IM contact page or in select mode; every other member goes into both
     * collections.
     */
    private void updateAllMembersData(List<GroupMemberInfo> groupMemberInfos) {
        allMembers.clear();
        allMap.clear();
        if (groupMemberInfos != null && groupMemberInfos.size() != 0) {
            for (GroupMemberInfo info : groupMemberInfos) {
                if (CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM_IM_CONTACT.equals(fromPage)) {
                    if (CacheTask.getInstance().getAccount().equals(info.getMemberId()) || UserType.ROBOT == info.getUserType()) {
                        continue;
                    }
                } else if (isSelected) {
                    // skip the current user and robots when selecting
                    if (CacheTask.getInstance().getAccount().equals(info.getMemberId()) || UserType.ROBOT == info.getUserType()) {
                        continue;
                    }
                }
                // the group manager goes first
                if (mGroupInfo.getManagerId().equals(info.getMemberId())) {
                    allMembers.add(0, info);
                } else {
                    allMembers.add(info);
                }

                Log.d(TAG, "updateAllMembersData:info: " + info.getOrder() + "  " + info.getMemberId() + " extra:" + info.getExtra());

                allMap.put(info.getMemberId(), info);
            }

            membersAscendSort();
        }
    }

    /* sorts members by order, ascending, keeping the group manager first */
    private void membersAscendSort() {
        // The manager sorts before everyone; the rest sort by getOrder, ascending. Example: orders
        // 3 and 1 plus a manager with order 5 give manager, 1, 3. List.sort on an ArrayList is
        // stable, so members with equal order keep their insertion order.
        if (!allMembers.isEmpty()) {
            allMembers.sort(new Comparator<GroupMemberInfo>() {
                @Override
                public int compare(GroupMemberInfo memberInfo1, GroupMemberInfo memberInfo2) {
                    boolean manager1 = mGroupInfo.getManagerId().equals(memberInfo1.getMemberId());
                    boolean manager2 = mGroupInfo.getManagerId().equals(memberInfo2.getMemberId());
                    if (manager1 != manager2) {
                        return manager1 ? -1 : 1;
                    }
                    return memberInfo1.getOrder() - memberInfo2.getOrder();
                }
            });
        }
    }

    @Override
    protected Fragment onResolveContentFragment() {
        return contentFragment;
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        return (T) searchFragment;
    }

    private void initFragments(Intent intent) {
        // Both id lists are null when the launcher sets no such extras, and they are passed
        // unchanged to both fragments. The extra names match those written by
        // GroupMemberListEditActivity.startSelectActivity.
        targetId = intent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        isSelected = intent.getBooleanExtra(CommonConstant.ContactConst.IS_SELECT, false);
        fromPage = intent.getStringExtra(CommonConstant.ConversationConst.GROUP_MEMBERS_SELECT_FROM);
        pickedUserIds = intent.getStringArrayListExtra("selectedContactIds");
        excludeIds = intent.getStringArrayListExtra("selectedContactExcludeIds");
        contentFragment = new GroupMemberListFragment();
        searchFragment = new GroupMemberSearchFragment();
        // Both fragments call back into this activity for check state, checks and clicks, so
        // overriding those methods in a subclass changes both lists at once. Only the search
        // fragment gets the group id.
        contentFragment.setGroupMemberCheckStatusProvider(this);
        contentFragment.setOnGroupMemberItemCheckListener(this);
        contentFragment.setOnGroupMemberItemClickListener(this);
        contentFragment.setSelectMode(isSelected);
        contentFragment.setSelectPeopleOrExcludePeople(pickedUserIds, excludeIds);
        searchFragment.setGroupMemberCheckStatusProvider(this);
        searchFragment.setOnGroupMemberItemCheckListener(this);
        searchFragment.setOnGroupMemberItemClickListener(this);
        searchFragment.setSelectMode(isSelected);
        searchFragment.setGroupId(targetId);
        searchFragment.setSelectPeopleOrExcludePeople(pickedUserIds, excludeIds);
    }

    /**
     * notify group member changed
     */
    public void notifyDateSetChanged() {
        // Posting to the UI handler lets any thread call this; the refresh runs later, not before
        // this method returns.
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                contentFragment.notifyDataSetChanged();
                searchFragment.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        // The refetch runs on each resume, not only on create, so coming back from another screen
        // picks up membership changes. With no target id nothing loads.
        if (!TextUtils.isEmpty(targetId)) {
            showLoading();
            UserDataCacheManager.getInstance().getGroupInfo(targetId, new Callback<GroupInfo>() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "\u7fa4\u6210\u5458run: " + GsonUtil.getInstance().objToJson(groupInfo));
                            // onDataReady posts the fragment update to the UI thread again, so the
                            // fragments see the new list after this runnable finishes.
                            onDataReady(groupInfo, groupInfo.getMembers());
                            cancelLoading();
                        }
                    });
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure only the indicator is dismissed; any members loaded
                            // earlier stay on screen.
                            cancelLoading();
                        }
                    });
                }
            });
        }
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public CheckStatus getGroupMemberCheckStatus(String s) {
        return null;
    }

    @Override
    public GroupMemberInfo getGroupMemberInfo(String s) {
        // Null for unknown ids and for members filtered out in updateAllMembersData.
        return allMap.get(s);
    }

    @Override
    public void onGroupMemberItemClick(String s) {

    }

    @Override
    public void onGroupMemberItemCheck(String s, boolean b) {

    }


    public GroupMemberInfo getMemberInfoById(String id) {
        return allMap.get(id);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupInfoUpdateEvent event) {
        // The event's contents are not read: any group update refetches this activity's group.
        // Unlike resume, no loading indicator is shown, and a failure keeps the old data.
        if (!TextUtils.isEmpty(targetId)) {
            // Group info and members are both fetched again by targetId.
            UserDataCacheManager.getInstance().getGroupInfo(targetId, new Callback<GroupInfo>() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setGroupInfo(groupInfo);
                            updateAllMembersData(groupInfo.getMembers());
                            // Here the fragments are only told to refresh; onDataReady is not
                            // called again.
                            notifyDateSetChanged();
                        }
                    });
                }

                @Override
                public void onFail(RceErrorCode errorCode) {

                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent event) {
        StaffInfo staffInfo = event.getStaffInfo();
        GroupMemberInfo memberInfo = allMap.get(staffInfo.getUserId());
        // the updated staff may not be a member of this group
        if (memberInfo == null) {
            return;
        }
        // The member object is edited in place. Because allMembers holds the same object, the list
        // shows the new name and portrait after the refresh, without a refetch.
        memberInfo.setName(staffInfo.getName());
        memberInfo.setPortraitUrl(staffInfo.getPortraitUrl());
        notifyDateSetChanged();
    }

    private void setGroupInfo(GroupInfo groupInfo) {
        this.mGroupInfo = groupInfo;
        contentFragment.setGroupInfo(groupInfo);
        searchFragment.setGroupInfo(groupInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
