/*
 * Lists a group's members as checkable staff entries for picking. The group id arrives through the
 * arguments set by getInstance. Once the view exists, the member list is fetched through
 * GroupTask. Each member id is mapped to cached StaffInfo, entries that are missing or robots are
 * dropped, and the result goes to the adapter, with a StaffListLoadFinishEvent carrying the count
 * posted on the default EventBus. From onCreateView to onDestroyView the fragment observes
 * UserDataCacheManager, and only staff updates change the list; setAllSelected writes a check
 * state into PickManager for every loaded entry.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.portal.BaseCheckableStaffListFragment;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OnlineMeetingGroupMemberListMultiPickFragment extends BaseCheckableStaffListFragment implements UserDataCacheManager.UserDataObserver {

    /**
     * Stays null if the fragment was created without arguments.
     */
    private String groupId;
    private RelativeLayout emptyLayout;

    public static OnlineMeetingGroupMemberListMultiPickFragment getInstance(String groupId) {
        OnlineMeetingGroupMemberListMultiPickFragment fragment = new OnlineMeetingGroupMemberListMultiPickFragment();
        Bundle bundle = new Bundle();
        bundle.putString("groupId", groupId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Null until a non-empty member list has loaded; setAllSelected and onStaffUpdate do nothing
     * until then.
     */
    private List<StaffInfo> staffList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupId = getArguments().getString("groupId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the friends list layout and hides its new-friend section.
        View view = inflater.inflate(R.layout.rce_contactx_module_friends_fragment, container, false);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        LinearLayout newFriendLayout = view.findViewById(R.id.newFriendLayout);
        newFriendLayout.setVisibility(View.GONE);
        // Added here and removed in onDestroyView, so updates only reach the fragment while its
        // view exists.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getGroupMemberList(groupId);
    }

    /**
     * Only changes check state in PickManager; it does not refresh the adapter itself, and it has
     * no effect before the list has loaded.
     */
    public void setAllSelected(boolean isAllSelected) {
        if (staffList != null && staffList.size() > 0) {
            for (StaffInfo staffInfo : staffList) {
                PickManager.getInstance().checkStaff(staffInfo.getUserId(), isAllSelected);
            }
        }
    }

    private void getGroupMemberList(String groupId) {
        // Skips the request when the host activity is gone or finishing, since the callback would
        // touch views that no longer matter.
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
            return;
        showLoading();
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(final List<GroupMemberInfo> groupMemberInfos) {
                // An empty or null result shows the empty layout and removes its click listener;
                // staffList is left as it was, and no load event is posted.
                if (groupMemberInfos == null || groupMemberInfos.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setOnClickListener(null);
                } else {
                    staffList = new ArrayList<>();
                    for (GroupMemberInfo groupMemberInfo : groupMemberInfos) {
                        final StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(groupMemberInfo.getMemberId());
                        // Members without cached staff info and robot users are left out. For
                        // example, 5 members with 1 robot and 1 uncached give a list, and an event
                        // count, of 3.
                        if (staffInfo != null && UserType.ROBOT != staffInfo.getUserType()) {
                            staffList.add(staffInfo);
                        }
                    }
                    baseStaffListAdapter.setStaffList(staffList);
                    baseStaffListAdapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new StaffListLoadFinishEvent(staffList.size()));
                }
                // Loading is dismissed on both the empty and the filled branch, and on failure
                // below.
                cancelLoading();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                // The failure handling of the base callback runs first, then the loading indicator
                // is closed.
                super.onFailOnUiThread(rceErrorCode);
                cancelLoading();
            }
        });

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {
        if (null == staffInfo || null == staffList) {
            return;
        }
        // Only the first entry with the same user id is replaced, then the loop stops.
        for (int i = 0; i < staffList.size(); i++) {
            StaffInfo staff = staffList.get(i);
            if (staff != null && TextUtils.equals(staffInfo.getUserId(), staff.getUserId())) {
                staffList.set(i, staffInfo);
                break;
            }
        }
        // The adapter is refreshed even when no entry matched.
        baseStaffListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {

    }

    @Override
    public void onGroupUpdate(Group group) {

    }

    @Override
    public void onUserUpdate(UserInfo userInfo) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
    }

    /**
     * Posted once per successful non-empty load; membersNum is the size of the filtered list, not
     * the raw member count.
     */
    public static class StaffListLoadFinishEvent {
        private int membersNum;

        public StaffListLoadFinishEvent(int membersNum) {
            this.membersNum = membersNum;
        }

        public int getMembersNum() {
            return membersNum;
        }

        public void setMembersNum(int membersNum) {
            this.membersNum = membersNum;
        }
    }
}
