/*
 * Shows the list of groups returned by GroupTask.getFavGroupList. On creation it loads that list,
 * fills in portraits from the user data cache, and hands the rows to MyGroupAdapter; when nothing
 * comes back it swaps the list for an empty-state view instead. From createApp to onDestroy it is
 * registered as a user data observer, and it forwards group info updates to the adapter while
 * ignoring the other callbacks. The search area in the action bar opens a group search, and the
 * back icon closes the screen.
 */
package cn.rongcloud.contact;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.SimpleSearchActivity;
import cn.rongcloud.searchx.modules.FavGroupSearchModule;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.model.FavGroupInfo;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MyGroupActivity extends BaseActivity implements UserDataCacheManager.UserDataObserver {
    private RecyclerView recyclerView;
    private MyGroupAdapter recyclerAdapter;
    private RelativeLayout containerView;
    private RelativeLayout rlEmptyResult;
    private ImageView imgEmpty;
    private TextView tvEmpty;
    private View llyActionbarSearch;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_activity_my_group);
        containerView = findViewById(R.id.layout_my_group);
        rlEmptyResult = findViewById(R.id.empty_result);
        imgEmpty = findViewById(R.id.img_empty);
        tvEmpty = findViewById(R.id.text_empty);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerAdapter = new MyGroupAdapter(this);
        recyclerView.setAdapter(recyclerAdapter);

        initRecyclerData();
        // Registered after the first load has been requested. onDestroy removes it, so the cache
        // stops calling into an activity that has finished.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_search);
        IconBackgroundView ibView = view.findViewById(R.id.ibtn_back);
        titleTextView = view.findViewById(R.id.tv_title);
        titleTextView.setText(R.string.rce_contact_my_groups);
        llyActionbarSearch = view.findViewById(R.id.lly_actionbar_search);
        llyActionbarSearch.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Logs this click event and then calls onOptionClick, which logs its own event
                // before opening search, so one tap records two events.
                RadarUtils.getInstance().onEventVersion2("click_searchBar", "from-myGroup", "group");
                onOptionClick();
            }
        });
        ibView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onBackClick();
            }
        });
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    public void onOptionClick() {
        RadarUtils.getInstance().onEvent("click_contacts_search_mygroup");
        // Opens the shared search screen with FavGroupSearchModule, passing the action bar's
        // search view along.
        SimpleSearchActivity.startSearchActivity(this, llyActionbarSearch, FavGroupSearchModule.class);
    }

    private void initRecyclerData() {
        GroupTask.getInstance().getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> favGroupInfoList) {
                ArrayList<ItemModel> itemModelList = new ArrayList<>();
                // Null and empty lists both lead to the empty state. The RecyclerView is only
                // hidden, and the adapter keeps whatever rows it already held.
                if (null == favGroupInfoList || favGroupInfoList.size() <= 0) {
                    recyclerView.setVisibility(View.GONE);
                    rlEmptyResult.setVisibility(View.VISIBLE);
                    imgEmpty.setImageResource(R.drawable.rce_ic_no_groups);
                    tvEmpty.setText(R.string.rce_tips_no_groups);
                } else {
                    for (FavGroupInfo favGroupInfo : favGroupInfoList) {
                        // When the cache has this group, its portrait URL replaces the one from
                        // getFavGroupList. On a cache miss the list's own URL is kept.
                        GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(favGroupInfo.getId());
                        if (null != groupInfo) {
                            favGroupInfo.setPortraitUrl(groupInfo.getPortraitUrl());
                        }
                        ItemModel.GroupItemModel itemModel = new ItemModel.GroupItemModel(favGroupInfo);
                        itemModelList.add(itemModel);
                        // The adapter is handed the same list after each add and refreshes each
                        // time, so after the loop it holds every group, in list order.
                        recyclerAdapter.setItemModelList(itemModelList);
                    }
                }
            }
        });
    }

    /**
     * User, member, group and staff updates don't change this list, so these callbacks are empty.
     */
    @Override
    public void onUserUpdate(UserInfo userInfo) {

    }

    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        String groupId = groupInfo.getId();
        // Every group update is forwarded. The adapter changes only rows whose id matches and then
        // refreshes the whole list.
        recyclerAdapter.updateItem(groupId, groupInfo);
    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }

    @Override
    public void onGroupUpdate(Group group) {

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {

    }
}
