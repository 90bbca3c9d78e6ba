/*
 * Shows the signed-in user's friends in a staff list, with a file-transfer robot entry pinned at
 * the top and a badge counting unread friend requests. loadFriends starts two asynchronous loads,
 * the friend list and the robot's user info, and both end in initFriendList. A CountDownLatch of
 * two holds back rendering until both have reported. The badge is set from the cached unread count
 * when the view is created and is then refreshed by FriendRequestEvent messages from EventBus.
 * Item clicks open robot or user detail screens unless an outside listener has been set.
 */
package cn.rongcloud.contactx.portal;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.NewFriendsListActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.RobotDetailActivity;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendListFragment extends BaseStaffListFragment implements NoDoubleClickListener, OnStaffItemClickListener {

    /**
     * Rebuilt on each load; friends are appended and the robot entry is inserted at index 0, so
     * the robot row ends up first whichever callback finishes first.
     */
    private List<StaffInfo> mFriendList;

    /**
     * Counts the two sources: the friend-list callback supplies one count, and the robot lookup or
     * the else branch in loadFriends supplies the other.
     */
    private CountDownLatch mCountDown;

    private RelativeLayout emptyLayout;
    private String fileTransferRobotId;
    /**
     * Defaults to true, so the robot lookup runs unless setExistFileTransferRobot(false) is called
     * before the view is created.
     */
    private boolean existFileTransferRobot = true;

    protected LinearLayout newFriendLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rce_contactx_module_friends_fragment,container, false);
        emptyLayout = rootView.findViewById(R.id.emptyLayout);
        newFriendLayout = rootView.findViewById(R.id.newFriendLayout);
        remindCount = rootView.findViewById(R.id.tv_friend_request_remind);


        // Pairs with unregister in onDestroy, so events reach upDateRemind for as long as the
        // fragment lives.
        EventBus.getDefault().register(this);

        newFriendLayout.setOnClickListener(this);

        // Seeds the badge from the cached count, since no FriendRequestEvent may arrive until a
        // new request comes in.
        int unreadCount = FriendTask.getInstance().getFriendRequestUnreadCount();
        upDateRemind(unreadCount);

        return rootView;
    }

    /**
     * Assigned in onCreateView before the first upDateRemind call; both event handling and the
     * initial count depend on it being set.
     */
    private TextView remindCount;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The load starts again each time the view is created, with a fresh list and latch.
        loadFriends();
    }

    @Override
    protected BaseStaffListAdapter onResolveAdapter() {
        // Sets this fragment as the click listener, so row taps go to onStaffItemClick below.
        StaffListAdapter adapter = new StaffListAdapter(this);
        adapter.setOnStaffItemClickListener(this);
        return adapter;
    }

    @Override
    public void onNoDoubleClick(View v) {

        // The new-friend row is the only view registered with this listener, so other ids are
        // ignored.
        if(v.getId() == R.id.newFriendLayout){
            startActivity(new Intent(getActivity(), NewFriendsListActivity.class));
        }
    }


    private void loadFriends() {
        mFriendList = new ArrayList<>();
        mCountDown = new CountDownLatch(2);
        FriendTask.getInstance().getFriendList(new SimpleResultCallback<List<StaffInfo>>() {

            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                // An empty result adds nothing but still counts down, so the robot entry can be
                // shown by itself.
                if(staffInfos.size() > 0) {
                    mFriendList.addAll(staffInfos);
                }
                initFriendList();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                // Failure still counts down; otherwise the latch would never reach zero and the
                // list would never render.
                super.onFailOnUiThread(code);
                initFriendList();
            }
        });

        // Stored for onStaffItemClick, which compares tapped ids against it to choose the robot
        // detail screen.
        fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
        if (existFileTransferRobot) {
            UserTask.getInstance().getRobotUserInfo(fileTransferRobotId, new SimpleResultCallback<UserBasicInfo>() {
                @Override
                public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                    // 查询是否有文件传输
                    if (!isAdded()) return;
                    // The robot is shown under the localized file-transfer label instead of the
                    // name in its user info; only the id, user type and portrait are copied.
                    StaffInfo fileTransferRobot = new StaffInfo();
                    fileTransferRobot.setName(getResources().getString(R.string.rce_file_transfer));
                    fileTransferRobot.setId(userBasicInfo.getId());
                    fileTransferRobot.setUserType(userBasicInfo.getUserType());
                    fileTransferRobot.setPortraitUrl(userBasicInfo.getPortraitUrl());
                    List<StaffInfo> staffInfos = new ArrayList<>();
                    staffInfos.add(fileTransferRobot);
                    // Inserting at 0 keeps the robot above friends that were appended earlier, for
                    // example [A, B] becomes [robot, A, B].
                    for (StaffInfo staffInfo : staffInfos) {
                        mFriendList.add(0, staffInfo);
                    }
                    initFriendList();
                }

                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    super.onFailOnUiThread(code);
                    initFriendList();
                }
            });
        } else {
            initFriendList();
        }
    }

    private void initFriendList() {
        // Both callbacks run on the UI thread, so the latch acts as a plain counter: the first
        // caller sees 1 and returns, and the second sees 0 and renders.
        mCountDown.countDown();
        if(mCountDown.getCount() > 0){
            return;
        }
        // With no friends and no robot, the list is hidden and the empty layout is shown instead.
        if(mFriendList.size() == 0 ){
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            baseStaffListAdapter.setStaffList(mFriendList);
            baseStaffListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStaffItemClick(String staffId, String staffName) {
     // An outside listener, when set, takes over the click completely and no screen is opened
     // here.
     if (onStaffItemClickListener != null){
            onStaffItemClickListener.onStaffItemClick(staffId, staffName);
        } else {
            // Robot rows open the robot detail screen with no custom animation and return early.
            if (fileTransferRobotId.equals(staffId)) {
                Intent intent = new Intent(getContext(), RobotDetailActivity.class);
                intent.putExtra(CommonConstant.ContactConst.USER_ID, fileTransferRobotId);
                startActivity(intent);
                return;
            }

            Intent intent = new Intent(getContext(), UserDetailActivity.class);
            intent.putExtra(CommonConstant.ContactConst.USER_ID, staffId);
            // Other rows open user details with a bottom slide-in and slide-out animation pair.
            startActivity(intent,
                    ActivityOptions.makeCustomAnimation(getActivity(), R.anim.dialog_bottom_in,
                            R.anim.dialog_bottom_out).toBundle());
        }

    }

    @Override
    public void onGroupItemClick(String groupId, String groupName) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FriendRequestEvent friendRequestEvent) {
        // The event carries the new total, not a change, so the badge is overwritten.
        int unreadCount = friendRequestEvent.getRequestUnreadCount();
        upDateRemind(unreadCount);
    }

    private void upDateRemind(int unreadCount) {
        // A count of 3 shows "3"; zero or a negative value hides the badge.
        if (unreadCount > 0) {
            remindCount.setVisibility(View.VISIBLE);
            remindCount.setText(String.valueOf(unreadCount));
        } else {
            remindCount.setVisibility(View.GONE);
        }
    }


    public void setExistFileTransferRobot(boolean existFileTransferRobot) {
        this.existFileTransferRobot = existFileTransferRobot;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered in onDestroy, not onDestroyView, to match the registration in onCreateView
        // over the fragment's whole lifetime.
        EventBus.getDefault().unregister(this);
    }
}
