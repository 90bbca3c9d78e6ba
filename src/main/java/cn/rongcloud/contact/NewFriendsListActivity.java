/*
 * Shows the current user's friend requests, backed by NewFriendsListAdapter, and keeps the list in
 * step with friend events from EventBus. createApp registers for events, builds the list, starts a
 * load and clears the request unread count. initData fetches the requests; entries that arrive
 * without a name are filled from staff info before the list is shown. Most events start a fresh
 * load, and loadGeneration lets staff-info replies from an older load be ignored. An accept event
 * instead changes one row in the adapter without reloading.
 */
package cn.rongcloud.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;

import io.rong.imkit.model.FriendRequestInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewFriendsListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private NewFriendsListAdapter adapter;
    /**
     * 空列表视图 shown in place of the RecyclerView when the request list is null or empty.
     */
    private RelativeLayout rlEmptyResult; //空列表视图，一个布局，包含imageView，TextView
    private ImageView imgEmpty;//空列表图片
    private TextView tvEmpty;
    /**
     * Counter bumped by every initData call; staff-info replies compare the value they captured
     * with it so that only the latest load writes to the adapter.
     */
    private int loadGeneration;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_activity_friends_list);
        // Registered before any load starts, and unregistered in onDestroy, so that the @Subscribe
        // handlers below only run while the activity exists.
        EventBus.getDefault().register(this);
        initView();
        initData();
        // The unread count is cleared with no callback, so the result of the call is not checked
        // here.
        FriendTask.getInstance()
                  .clearFriendRequestUnreadCount(null);
    }

    private void initView() {
        rlEmptyResult = (RelativeLayout) findViewById(R.id.empty_result);
        imgEmpty = (ImageView) findViewById(R.id.img_empty);
        tvEmpty = (TextView) findViewById(R.id.text_empty);
        View view = findViewById(R.id.divider_1);
        view.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.list_friends);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new NewFriendsListAdapter();
        adapter.init(NewFriendsListActivity.this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Captures this load's generation, then asks FriendTask for the request list and switches
     * between the empty view and the list depending on the result.
     */
    private void initData() {
        final int generation = ++loadGeneration;
        FriendTask.getInstance().getFriendRequestList(new SimpleResultCallback<List<FriendRequestInfo>>() {
            @Override
            public void onSuccessOnUiThread(final List<FriendRequestInfo> result) {
                // Null and empty results are handled alike: the list is hidden, and the empty view
                // is pushed down by rce_dimen_size_120 and given the no-request image and text.
                if (result == null || result.size() <= 0) {
                    recyclerView.setVisibility(View.GONE);
                    rlEmptyResult.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlEmptyResult.getLayoutParams();
                    layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.rce_dimen_size_120); //设置space大小
                    rlEmptyResult.setLayoutParams(layoutParams);
                    imgEmpty.setImageResource(R.drawable.rce_ic_no_friend_request);
                    tvEmpty.setText(R.string.rce_tips_no_friend_request);
                    return;
                }
                recyclerView.setVisibility(View.VISIBLE);
                rlEmptyResult.setVisibility(View.GONE);
                boolean hasNameNullItem = false;
                // The adapter is filled from this copy, so names written in by the staff lookups
                // never touch the result list.
                final List<FriendRequestInfo> friendRequestInfos = new ArrayList<>(result);
                for (int i = 0; i < friendRequestInfos.size(); i++) {
                    FriendRequestInfo friendRequestInfo = friendRequestInfos.get(i);
                    // An entry with a null or empty name gets its own server lookup. Because
                    // hasNameNullItem is then set, the list is not shown until the first of these
                    // lookups replies.
                    if (friendRequestInfo.getName() == null || friendRequestInfo.getName().isEmpty()) {
                        hasNameNullItem = true;
                        // Each inner callback needs its own effectively final copy of the index.
                        int finalI = i;
                        UserTask.getInstance().getStaffInfoFromServer(friendRequestInfos.get(finalI).getUid(), new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo result) {
                                // A newer initData has started since this lookup began, so this
                                // reply is dropped rather than overwriting the newer list with
                                // stale data.
                                if (generation != loadGeneration) {
                                    return;
                                }
                                friendRequestInfos.get(finalI).setName(result.getName());
                                friendRequestInfos.get(finalI).setPortraitUrl(result.getPortraitUrl());
                                // The whole copy is pushed again for each reply. With 3 requests
                                // of which 2 lack names, the adapter is refilled twice, and after
                                // the first reply the second entry may still have no name.
                                adapter.addDatas(friendRequestInfos);
                            }
                        });
                    }
                }
                // Only when every entry already has a name is the result shown directly, with no
                // lookups.
                if (!hasNameNullItem) {
                    adapter.addDatas(result);
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_new_friends);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads only when the event carries a nonzero unread count; a zero count leaves the list as
     * it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FriendRequestEvent update) {
        if (update.getRequestUnreadCount() != 0) {
            initData();
        }
    }

    /**
     * An accept changes a single row's state in the adapter without fetching the list again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FriendAcceptRequestEvent accept) {
        adapter.onFriendRequestAccepted(accept.getUserId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AliasChangedEvent aliasChanged) {
        // Reloads only when the new alias is non-empty.
        if (!TextUtils.isEmpty(aliasChanged.getAlias())) {
            initData();
        }
    }

    /**
     * Any staff info update or friend request update starts a full reload, which also invalidates
     * lookups still pending from the older load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent updateEvent) {
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.FriendRequestUpdateEvent requestUpdate) {
        initData();
    }
}
