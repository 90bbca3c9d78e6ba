/*
 * Shows the contacts picked on an earlier screen as a removable list and, when launched with a
 * SELECTED_FROM value, also lets the user name the new chat, set its portrait, and save it as a
 * group or a one-to-one chat. createApp builds parallel lists from the intent ids: ids for
 * creation (staffIdList, selectedIds), UserInfo objects for the composite portrait
 * (selectedUserInfos), and display rows (contactModelList). Every delete tap removes the row from
 * these lists, unchecks it in PickManager, records it in removedList and rebuilds the composite
 * portrait. Going back returns the remaining ids as the activity result only when something was
 * removed. Saving creates a group when more than two ids are selected, or opens a private chat
 * when exactly two are.
 */
package cn.rongcloud.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.util.Utils;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.ClearWriteEditText;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusImageView;

import com.brivario.teamslib.util.UploadPortraitUtil;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已选成员界面，
 * 同时还有群头像编辑功能
 */
public class CheckSelectedDetailActivity extends BaseActivity {

    /**
     * Length limit applied while building a default group name from member names in
     * generateDefaultGroupName.
     */
    private static final int GROUP_NAME_MAX_CHARACTER_COUNT = 16;

    /**
     * Display rows for the individual staff and group members loaded in createApp; its ids are
     * returned on back as SELECTED_STAFF_BACK.
     */
    private final List<SelectedContactInfo> staffModelList = new ArrayList<>();
    private final List<String> totalStaffIdList = new ArrayList<>();
    /**
     * Member ids used for dedup while loading; the current user is inserted at index 0 first, so
     * that user is never added again as a selected staff entry.
     */
    private final List<String> staffIdList = new ArrayList<>();
    /**
     * Only shrunk, in the group branch of removeSelectedContactInfo, alongside totalStaffIdList.
     */
    private final List<String> memberIdList = new ArrayList<>();
    private List<SelectedContactInfo> groupModelList = new ArrayList<>();
    /**
     * Maps a group id to its member ids; removeSelectedContactInfo reads it to drop those members
     * and then deletes the entry.
     */
    private ConcurrentHashMap<String, List<String>> groupStaffIdListMap = new ConcurrentHashMap<>();
    private List<SelectedContactInfo> ogModelList = new ArrayList<>();
    private Set<String> ogId = new HashSet<>();
    /**
     * The adapter's data: the current user's row first (when the user's StaffInfo is cached), then
     * every row of staffModelList.
     */
    private List<SelectedContactInfo> contactModelList = new ArrayList<>();

    /**
     * From SELECTED_CAN_REMOVE; when false, no row shows its delete button.
     */
    private boolean canRemove;

    /**
     * Ids passed to group creation and hashed into the portrait file name; it may be reassigned to
     * staffIdList itself in dealDataWithGeneratePortrait, after which the two names refer to one
     * list.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Users drawn into the composite default portrait, in list order, with the current user placed
     * at index 0.
     */
    private List<UserInfo> selectedUserInfos = new ArrayList<>();
    /**
     * Kept only so onDestroy can recycle the last generated portrait bitmap.
     */
    private Bitmap groupPortraitBitmap;

    private SelectedContactAdapter adapter;
    /**
     * Ids the user deleted on this screen; a non-empty list is what makes onBackClick return a
     * result instead of a plain back.
     */
    private ArrayList<String> removedList;
    /**
     * Non-empty only when started through the overload that takes fromToSelected; it switches on
     * the group name and portrait area and the create behaviour of the save button.
     */
    private String fromOrigin;
    private ImageView optionsTextView;
    private String title;
    private RelativeLayout rlGroupPhotoNameContainer;
    private RadiusImageView rivGroupPortrait;
    private RadiusImageView ivAddGroupPortrait;
    private ClearWriteEditText cwEditGroupName;
    /**
     * Set from the upload callback and passed to createGroup; stays null if the user never uploads
     * a portrait.
     */
    private String groupPortraitUrl;
    private String groupName;

    /**
     * 读取启动参数，是否显示应用主题栏沿用父类
     */
    @Override
    protected boolean hasAppBarLayout() {
        // Reads the launch flags here so that createApp, the view holders and onCreateActionBar
        // can use canRemove, fromOrigin and title as fields.
        canRemove = getIntent().getBooleanExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, false);
        fromOrigin = getIntent().getStringExtra(CommonConstant.ContactConst.SELECTED_FROM);
        title = getIntent().getStringExtra(CommonConstant.ContactConst.SELECTED_TITLE);
        return super.hasAppBarLayout();
    }

    /**
     * 入口
     *
     * @param savedInstanceState 状态保存数据
     */
    @Override
    protected void createApp(Bundle savedInstanceState) {
        Log.d(TAG, "canRemove =" + canRemove);
        // Both lists are nullable; a missing extra just skips the matching loading loop below.
        List<String> staffModels = getIntent().getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK);
        List<String> groupModels = getIntent().getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK);
        getIntent().getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_ORGNIZATION_BACK);
        ArrayList<String> disableIds = getIntent().getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_DISABLE_IDS);
        // Seeding the current user first means an incoming id equal to it fails the contains check
        // below and gets neither a row nor a UserInfo entry.
        staffIdList.add(0, IMTask.IMKitApi.getCurrentUserId());

        //在这里从UserDataCacheManager中获取到对应的StaffInfo 将从页面已经选择的成员进行回显到页面上
        if (staffModels != null && !staffModels.isEmpty()) {
            // Ids with no cached StaffInfo are dropped silently, as are robot users; duplicates
            // are skipped by the staffIdList check.
            for (String id : staffModels) {
                StaffInfo info = UserDataCacheManager.getInstance().getStaffInfo(id);
                if (info != null) {
                    //剔除机器人数据
                    if (UserType.ROBOT == info.getUserType()) {
                        continue;
                    }
                    SelectedContactInfo selectedContactInfo = createSelectedContactInfo(info);
                    if (!staffIdList.contains(id)) {
                        staffIdList.add(id);
                        createUserInfo(info);
                        staffModelList.add(selectedContactInfo);
                    }
                }
            }
        }
        //群组本身不显示，只显示群成员
        if (groupModels != null && !groupModels.isEmpty()) {
            for (String id : groupModels) {
                SLog.d("Teams-Log", TAG, "添加id：" + id + "  群组名称：");

                // Group ids are expanded into their members from the local database; a group that
                // is missing or has no members contributes nothing, and the group itself never
                // becomes a row.
                GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(id, true);
                if (groupInfo == null) {
                    continue;
                }
                List<GroupMemberInfo> members = groupInfo.getMembers();
                if (members == null || members.isEmpty()) {
                    continue;
                }
                for (GroupMemberInfo member : members) {
                    //剔除机器人数据
                    if (member == null || TextUtils.isEmpty(member.getMemberId())) {
                        continue;
                    }
                    if (UserType.ROBOT == member.getUserType()) {
                        continue;
                    }
                    // Members get PRIVATE rows like staff, so a member already added as staff or
                    // by an earlier group appears once: staffModels [a] plus a group with members
                    // a and b adds only b.
                    SelectedContactInfo selectedContactInfo = getSelectedContactInfo(member);
                    if (!staffIdList.contains(member.getMemberId())) {
                        staffIdList.add(member.getMemberId());
                        //这里添加群成员信息
                        createUserInfo(member);
                        staffModelList.add(selectedContactInfo);
                    }
                }
            }
        }
        // The user's own row is put ahead of everything else; it is built from the cached
        // StaffInfo and is skipped when that is null.
        SelectedContactInfo mineContactInfo = createSelectedContactInfo(CacheTask.getInstance().getMyStaffInfo());
        if (mineContactInfo != null) {
            contactModelList.add(mineContactInfo);
        }
        contactModelList.addAll(staffModelList);
        setContentView(R.layout.rce_activity_select_recent_contact_selected_detail);
        rlGroupPhotoNameContainer = findViewById(R.id.rl_group_photo_name);
        // The name and portrait editor is shown only when a SELECTED_FROM value came in.
        rlGroupPhotoNameContainer.setVisibility(TextUtils.isEmpty(fromOrigin) ? View.GONE : View.VISIBLE);
        rivGroupPortrait = findViewById(R.id.riv_group_portrait);
        ivAddGroupPortrait = findViewById(R.id.iv_add_group_portrait);
        cwEditGroupName = findViewById(R.id.cw_editGroupName);

        //先生成默认群头像
        dealDataWithGeneratePortrait(true);
        // Created before the adapter so that delete taps and onBackClick can always append to it.
        removedList = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rows whose ids appear in disableIds never show a delete button, even when canRemove is
        // true.
        adapter = new SelectedContactAdapter();
        //这里是之前接收过的已选成员id集合
        adapter.setDisableIds(disableIds);
        recyclerView.setAdapter(adapter);
        // Needs ivAddGroupPortrait, which is found above, so it must run after setContentView.
        initUploadPortrait();
    }

    /**
     * Turns a group member into a PRIVATE row, falling back to a generated default avatar when the
     * member has no portrait URL; returns null for a null member.
     */
    private SelectedContactInfo getSelectedContactInfo(GroupMemberInfo member) {
        if (member == null) {
            return null;
        }

        SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
        selectedContactInfo.setId(member.getMemberId());
        selectedContactInfo.setName(member.getName());
        String portraitUrl = member.getPortraitUrl();
        selectedContactInfo.setPortraitUrl(TextUtils.isEmpty(portraitUrl)
                ? DefaultPortraitGenerate.generateDefaultAvatar(member)
                : portraitUrl);
        selectedContactInfo.setConversationType(Conversation.ConversationType.PRIVATE);
        return selectedContactInfo;
    }

    /**
     * Same mapping for a StaffInfo, with null in giving null out; createApp relies on that null
     * when the user's own StaffInfo is not cached.
     */
    private SelectedContactInfo createSelectedContactInfo(StaffInfo info) {
        if (info == null) {
            return null;
        }
        SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
        selectedContactInfo.setId(info.getUserId());
        selectedContactInfo.setName(info.getName());
        String portraitUrl = info.getPortraitUrl();
        selectedContactInfo.setPortraitUrl(TextUtils.isEmpty(portraitUrl)
                ? DefaultPortraitGenerate.generateDefaultAvatar(info)
                : portraitUrl);
        selectedContactInfo.setConversationType(Conversation.ConversationType.PRIVATE);
        return selectedContactInfo;
    }

    /**
     * 判断是否需要新增自己和是否需要生成默认群头像方法
     *
     * @param isNeedGeneratePortrait 是否需要生成默认群头像
     */
    private void dealDataWithGeneratePortrait(boolean isNeedGeneratePortrait) {
        // With true, selectedIds is first synced with selectedUserInfos and the current user is
        // prepended to both lists; with false (after a delete), only the portrait is regenerated
        // from the lists as they now stand.
        if (isNeedGeneratePortrait) {
            for (int i = 0; i < selectedUserInfos.size(); i++) {
                UserInfo userInfo = selectedUserInfos.get(i);
                if (!selectedIds.contains(userInfo.getUserId())) {
                    selectedIds.add(userInfo.getUserId());
                }
            }
            // Example: staff a and b loaded gives staffIdList [me, a, b]; the loop above makes
            // selectedIds [a, b] and this line makes it [me, a, b].
            if (!selectedIds.contains(IMTask.IMKitApi.getCurrentUserId())) {
                selectedIds.add(0, IMTask.IMKitApi.getCurrentUserId());
            }
            // When the counts differ, selectedIds becomes the very same list object as
            // staffIdList, so later removals from one show up in the other.
            if (selectedIds.size() != staffIdList.size()) {
                selectedIds = staffIdList;
            }

            // Prepends the user's own UserInfo so the composite portrait starts with the current
            // user; with no cached StaffInfo the portrait holds only the others.
            StaffInfo mine = CacheTask.getInstance().getMyStaffInfo();
            if (mine != null) {
                Uri portraitUrl = TextUtils.isEmpty(mine.getPortraitUrl()) ?
                        null : Uri.parse(mine.getPortraitUrl());
                UserInfo mineUserInfo = new UserInfo(mine.getUserId(), mine.getName(), portraitUrl);
                selectedUserInfos.add(0, mineUserInfo);
            }
        }
        generateDefaultGroupPortrait();
    }

    /**
     * Accepts either a StaffInfo or a GroupMemberInfo and appends a UserInfo with the same id,
     * name, portrait and extra; any other type or null is ignored.
     */
    private void createUserInfo(Object user) {
        if (user != null) {
            if (user instanceof StaffInfo) {
                StaffInfo staffInfo = (StaffInfo) user;
                Uri portraitUrl = TextUtils.isEmpty(staffInfo.getPortraitUrl()) ?
                        null : Uri.parse(staffInfo.getPortraitUrl());
                UserInfo userInfo = new UserInfo(staffInfo.getUserId(), staffInfo.getName(), portraitUrl);
                userInfo.setExtra(staffInfo.getExtra());
                selectedUserInfos.add(userInfo);
            } else if (user instanceof GroupMemberInfo) {
                GroupMemberInfo memberInfo = (GroupMemberInfo) user;
                Uri portraitUrl = TextUtils.isEmpty(memberInfo.getPortraitUrl()) ?
                        null : Uri.parse(memberInfo.getPortraitUrl());
                UserInfo userInfo = new UserInfo(memberInfo.getMemberId(), memberInfo.getName(), portraitUrl);
                userInfo.setExtra(memberInfo.getExtra());
                selectedUserInfos.add(userInfo);
            }
        }
    }

    /**
     * PRIVATE rows drop one id from the id lists and the portrait users; GROUP rows drop the
     * group's cached member ids instead, keeping any member that is still selected individually.
     */
    private void removeSelectedContactInfo(SelectedContactInfo contactInfo, String id) {
        if (contactInfo == null || TextUtils.isEmpty(id)) {
            return;
        }

        if (contactInfo.getConversationType() == Conversation.ConversationType.PRIVATE) {
            staffIdList.remove(id);
            selectedIds.remove(id);
            selectedUserInfos.removeIf(info -> TextUtils.equals(info.getUserId(), id));
        } else if (contactInfo.getConversationType() == Conversation.ConversationType.GROUP) {
            // A group with no cached member list returns early, leaving its map entry in place.
            List<String> groupMemberIds = groupStaffIdListMap.get(id);

            if (groupMemberIds == null || groupMemberIds.isEmpty()) {
                return;
            }
            //如果当前的成员id不在已选择的成员id中，证明不需要被删除
            groupMemberIds.forEach(memberId -> {
                // The current user is never removed, and a member still in staffIdList stays
                // because it was also picked on its own.
                if (!TextUtils.equals(memberId, IMTask.IMKitApi.getCurrentUserId())) {
                    if (!staffIdList.contains(memberId)) {
                        totalStaffIdList.remove(memberId);
                        memberIdList.remove(memberId);
                        selectedIds.remove(memberId);
                        selectedUserInfos.removeIf(info -> TextUtils.equals(info.getUserId(), memberId));
                    }
                }
            });
            // Removes the entry so that the group's members are not processed a second time.
            groupStaffIdListMap.remove(id);
        }
    }

    @Override
    public void onBackClick() {
        // Result extras are built from the lists as they are now, so only what is still selected
        // is returned together with the removed ids.
        if (!removedList.isEmpty()) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_REMOVE_BACK, removedList);
            ArrayList<String> staffList = new ArrayList<>();
            ArrayList<String> groupList = new ArrayList<>();
            ArrayList<String> ogList = new ArrayList<>();
            for (SelectedContactInfo info : staffModelList) {
                staffList.add(info.getId());
            }
            for (SelectedContactInfo info : groupModelList) {
                groupList.add(info.getId());
            }
            for (SelectedContactInfo info : ogModelList) {
                ogList.add(info.getId());
            }
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, staffList);
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK, groupList);
            intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_ORGNIZATION_BACK, ogList);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Nothing was removed, so the parent class handles back with no result set.
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same result logic as the toolbar back button.
        onBackClick();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView backBtn = view.findViewById(R.id.ibtn_back);
        TextView titleTextView = view.findViewById(R.id.tv_title);
        // Falls back to the default change-group-chat title when no SELECTED_TITLE was passed; the
        // fromToSelected overload never passes one.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        } else {
            titleTextView.setText(R.string.rce_change_group_chat);
        }
        backBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onBackClick();
            }
        });
        optionsTextView = view.findViewById(R.id.iv_right_action);
        optionsTextView.setVisibility(View.VISIBLE);
        optionsTextView.setBackgroundResource(R.drawable.rce_ic_save);
        optionsTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Without fromOrigin, save acts like back; otherwise the number of selected ids,
                // which includes the current user, decides what gets created.
                if (TextUtils.isEmpty(fromOrigin)) {
                    onBackClick();
                } else {
                    // Three or more ids (the user plus at least two others) create a group;
                    // exactly two open a private chat; one or none does nothing.
                    if (selectedIds.size() > 2) {
                        finishCreateGroup();
                    } else if (selectedIds.size() > 1) {
                        // Example: [me, a] becomes [a], so targetId is a and its cached name, or
                        // an empty string, becomes the chat title.
                        selectedIds.remove(IMTask.IMKitApi.getCurrentUserId());
                        String targetId = selectedIds.iterator().next();
                        UserInfo targetUserInfo = UserDataCacheManager.getInstance().getUserInfo(targetId);
                        String title = targetUserInfo != null ? targetUserInfo.getName() : "";
                        RongIM.getInstance().startConversation(CheckSelectedDetailActivity.this, Conversation.ConversationType.PRIVATE, targetId, title);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Launches without SELECTED_FROM, so the screen works only as a removable selection review;
     * the caller gets the result under request code 101.
     */
    public static void startSelectActivity(Activity activity, ArrayList<String> staffIdList,
                                           ArrayList<String> groupIdList,
                                           ArrayList<String> ogIdList,
                                           ArrayList<String> disableIds, boolean canRemove, String title) {
        Intent intent = new Intent(activity, CheckSelectedDetailActivity.class);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, staffIdList);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK, groupIdList);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_ORGNIZATION_BACK, ogIdList);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_DISABLE_IDS, disableIds);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, canRemove);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_TITLE, title);
        activity.startActivityForResult(intent, 101);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    /**
     * Launches with SELECTED_FROM but without a title, which turns on the group name and portrait
     * editor and makes save create a chat.
     */
    public static void startSelectActivity(Activity activity, ArrayList<String> staffIdList,
                                           ArrayList<String> groupIdList,
                                           ArrayList<String> ogIdList,
                                           ArrayList<String> disableIds,
                                           String fromToSelected,
                                           boolean canRemove) {
        Intent intent = new Intent(activity, CheckSelectedDetailActivity.class);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, staffIdList);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK, groupIdList);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_ORGNIZATION_BACK, ogIdList);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_DISABLE_IDS, disableIds);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_CAN_REMOVE, canRemove);
        intent.putExtra(CommonConstant.ContactConst.SELECTED_FROM, fromToSelected);
        activity.startActivityForResult(intent, 101);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    /**
     * Binds one row per entry in contactModelList; the list is read live, so removals must be
     * followed by a notify call.
     */
    private class SelectedContactAdapter extends RecyclerView.Adapter {

        private List<String> disableIds;

        @Override
        public int getItemViewType(int position) {
            // Every row uses one layout, and this resource id doubles as the view type that
            // onCreateViewHolder inflates.
            return R.layout.rce_image_list_item;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new SelectedContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SelectedContactViewHolder viewHolder = (SelectedContactViewHolder) holder;
            viewHolder.update(position, disableIds);
        }

        @Override
        public int getItemCount() {
            return contactModelList.size();
        }

        /**
         * The list is kept by reference and checked on each bind; null means no row is disabled.
         */
        public void setDisableIds(List<String> disableIds) {
            this.disableIds = disableIds;
        }
    }

    private class SelectedContactViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView;
        private TextView detailTextView;
        private ImageView portraitImageView;
        private CheckBox checkBox;
        private TextView deleteTextView;
        private TextView departIcon;

        SelectedContactViewHolder(View itemView) {
            super(itemView);
            portraitImageView = itemView.findViewById(R.id.rce_portrait);
            checkBox = itemView.findViewById(R.id.rce_checkbox);
            titleTextView = itemView.findViewById(R.id.rce_title);
            detailTextView = itemView.findViewById(R.id.rce_detail);
            departIcon = itemView.findViewById(R.id.my_group_type);

            deleteTextView = itemView.findViewById(R.id.rce_delete);
            // Only a starting state; update hides the button again per row for disabled ids and
            // for the current user.
            deleteTextView.setVisibility(canRemove ? View.VISIBLE : View.GONE);
            deleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative position means the holder is no longer bound to an item, so the
                    // tap is ignored.
                    int pos = getAdapterPosition();
                    if (pos < 0) {
                        return;
                    }
                    SelectedContactInfo select = contactModelList.get(pos);
                    String selectId = select.getId();
                    // The branch is chosen from the id alone: the file-transfer robot id or the
                    // MDEP prefix, then the MDOG or QFin prefixes, otherwise the group path;
                    // removeSelectedContactInfo then decides its own action from the row's
                    // conversation type.
                    if (TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), selectId) || selectId.startsWith("MDEP")) {
                        staffModelList.remove(select);
                        removeSelectedContactInfo(select, selectId);
                        //在这里进行取消选中
                        PickManager.getInstance().checkStaff(selectId, false);
                    } else if (selectId.startsWith("MDOG") || selectId.startsWith("QFin")) {
                        ogModelList.remove(select);
                        //在这里进行取消选中
                        PickManager.getInstance().checkOrganization(selectId, false);
                    } else {
                        groupModelList.remove(select);
                        removeSelectedContactInfo(select, selectId);
                        //在这里进行取消选中
                        PickManager.getInstance().checkGroup(selectId, false);
                    }
                    // The removed list drives the result in onBackClick, and the row leaves the
                    // adapter data before the notify call, so positions stay consistent.
                    removedList.add(select.getId());
                    contactModelList.remove(select);
                    adapter.notifyItemRemoved(pos);
                    // Passes false so that the current user is not prepended again; only the
                    // portrait is redrawn from the shrunken lists.
                    dealDataWithGeneratePortrait(false);
                    // Once the last row has been deleted, the screen closes and returns its
                    // result.
                    if (adapter.getItemCount() == 0) {
                        onBackClick();
                    }
                }
            });
        }

        /**
         * Resets every view state it uses, because holders are recycled and could otherwise show a
         * previous row's state.
         */
        void update(int position, List<String> disableIds) {
            SelectedContactInfo contactInfo = contactModelList.get(position);
            SLog.d("Teams-Log", TAG, "成员信息contactInfo：" + contactInfo.toString());

            titleTextView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            detailTextView.setVisibility(View.VISIBLE);
            // The detail line starts hidden for the user's own row; the path callback below can
            // still set it visible again.
            detailTextView.setVisibility(TextUtils.equals(contactInfo.getId(), IMTask.IMKitApi.getCurrentUserId()) ? View.GONE : View.VISIBLE);
            boolean isDisable = disableIds != null ? disableIds.contains(contactInfo.getId()) : false;
            // A row gets a delete button only when removal is allowed, the id is not in
            // disableIds, and it is not the current user.
            boolean isDeleteShow = canRemove && !isDisable && !TextUtils.equals(contactInfo.getId(), IMTask.IMKitApi.getCurrentUserId());
            deleteTextView.setVisibility(isDeleteShow ? View.VISIBLE : View.GONE);
            portraitImageView.setVisibility(View.VISIBLE);
            if (contactInfo != null) {
                String portraitUrl = contactInfo.getPortraitUrl();
                if (!TextUtils.isEmpty(portraitUrl)) {
                    // Rows with a portrait URL load it as a circle; with no URL, only rows in
                    // ogModelList get the team placeholder, and any other row keeps whatever image
                    // its holder showed last.
                    GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(portraitImageView.getContext(),
                            portraitUrl, portraitImageView);
                } else {
                    if (ogModelList.contains(contactInfo)) {
                        GlideKitImageEngine.getInstance().loadImage(portraitImageView.getContext(), portraitUrl, R.drawable.rce_ic_tab_team, portraitImageView);
                    }
                }
                titleTextView.setText(contactInfo.getName());
                // The id is stored as a tag so that an asynchronous result can tell whether this
                // holder was rebound to another row in the meantime.
                final String boundId = contactInfo.getId();
                detailTextView.setTag(boundId);
                OrganizationTask.getInstance().getOrganizationChiefPath(contactInfo.getId(), OrganizationType.DEPARTMENT, new SimpleResultCallback<List<OrganizationPathInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<OrganizationPathInfo> pathInfoList) {
                        // Drops a result that arrives after the holder was recycled for a
                        // different id, so the path is not shown on the wrong row.
                        if (!TextUtils.equals((String) detailTextView.getTag(), boundId)) {
                            return;
                        }
                        if (pathInfoList != null && !pathInfoList.isEmpty()) {
                            // Keeps only the last two path levels: a path of [Root, Division,
                            // Team] is displayed as Division/Team.
                            if (pathInfoList.size() > 2) {
                                pathInfoList = pathInfoList.subList(pathInfoList.size() - 2, pathInfoList.size());
                            }
                            StringBuilder depName = new StringBuilder();
                            for (OrganizationPathInfo pathInfo : pathInfoList) {
                                depName.append(pathInfo.getName()).append("/");
                            }
                            // Cuts off the trailing slash that the loop appended after the last
                            // name.
                            detailTextView.setText(depName.substring(0, depName.lastIndexOf("/")));
                            detailTextView.setVisibility(View.VISIBLE);
                        } else {
                            detailTextView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        // Failures hide the detail line only when the holder still shows the same
                        // id.
                        if (!TextUtils.equals((String) detailTextView.getTag(), boundId)) {
                            return;
                        }
                        detailTextView.setVisibility(View.GONE);
                    }
                });
            }
            // The department tag is shown only for DEPARTMENT groups; when groupTag is null the
            // visibility is left as the recycled holder had it.
            GroupType groupTag = contactInfo.getGroupType();
            //显示群标签
            if (groupTag != null) {
                if (GroupType.DEPARTMENT.equals(groupTag)) {
                    departIcon.setVisibility(View.VISIBLE);
                    departIcon.setText(R.string.rce_group_tag_department);
                    departIcon.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    departIcon.setTextColor(ContextCompat.getColor(departIcon.getContext(), R.color.color_tag_button_depart));
                } else {
                    departIcon.setVisibility(View.GONE);
                }
            }


        }
    }

    /**
     * 生成群头像
     */
    private void generateDefaultGroupPortrait() {
        // The composite portrait is drawn at the 48 dimension resource, truncated to whole pixels.
        float size = getResources().getDimension(R.dimen.rce_dimen_size_48);
        SLog.d("Teams-Log", TAG, "assembleAvatar拉人创建群组时自动生成默认的群头像 generateDefaultGroupPortrait  " + GsonUtil.getInstance().objToJson(selectedIds), true);
        // The file name comes from a short MD5 of the selected ids, so the same ids in the same
        // order give the same name; the upload dialog hashes the ids the same way.
        String portraitName = Utils.shortMD5(selectedIds);
        SLog.d("Teams-Log", TAG, "拉人创建群组时自动生成默认的群头像 generateDefaultGroupPortrait  ", true);
        PortraitUtils.getInstance().assembleAvatar(portraitName, (int) size, selectedUserInfos,
                new PortraitUtils.CreatePortraitCallback() {
                    @Override
                    public void onCreated(final Bitmap bitmap, File file) {
                        // The result is posted to the UI handler so the bitmap is assigned and the
                        // ImageView updated from the main thread.
                        TaskManager.getInstance().getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {

                                // Only the most recent bitmap is kept for onDestroy to recycle; a
                                // replaced one is not recycled here.
                                groupPortraitBitmap = bitmap;
                                rivGroupPortrait.setImageBitmap(bitmap);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        SLog.e("Teams-Log", TAG, "createPortrait error");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Recycles the last composite bitmap unless it was already recycled.
        if (groupPortraitBitmap != null && !groupPortraitBitmap.isRecycled()) {
            groupPortraitBitmap.recycle();
        }
        super.onDestroy();
    }

    public void finishCreateGroup() {
        // groupName is assigned inside the condition; a typed name of exactly one character is
        // rejected, while an empty field falls through to a generated name.
        if (!TextUtils.isEmpty(groupName = cwEditGroupName.getText().toString().trim()) && groupName.length() < 2) {
            ToastUtil.showToast(R.string.rce_group_name_length_error);
            return;
        }
        showLoading();
        if (TextUtils.isEmpty(groupName)) {
            generateDefaultGroupName();
        }
        // Sends selectedIds (which includes the current user) and groupPortraitUrl, which is null
        // when no portrait was uploaded.
        GroupTask.getInstance().createGroup(groupName, groupPortraitUrl, selectedIds, new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(String groupId) {
                SLog.d("Teams-Log", TAG, "createGroup : " + groupId);
                InputMethodManager inputManager = (InputMethodManager) CheckSelectedDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(cwEditGroupName.getWindowToken(), 0);
                }
                cancelLoading();
                // Runs after the group has been created and only touches this activity's list
                // before it closes.
                selectedIds.remove(IMTask.IMKitApi.getCurrentUserId());
                finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                SLog.e("Teams-Log", TAG, "createGroup : " + errorCode);
                ToastUtil.showToast(R.string.rce_network_error);
                cancelLoading();
            }
        });
    }

    /**
     * Builds the name from selectedUserInfos in order, current user first, joining names with 、;
     * with no users it shows a waiting toast and groupName stays empty.
     */
    private void generateDefaultGroupName() {
        if (selectedUserInfos.isEmpty()) {
            ToastUtil.showToast(R.string.rce_waiting);
            return;
        }
        // Empty names and names longer than the limit are skipped; a name that would push the
        // length past the limit ends the loop.
        for (UserInfo info : selectedUserInfos) {
            if (TextUtils.isEmpty(info.getName())) {
                continue;
            }
            if (info.getName().length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                continue;
            }
            // The check ignores the separator: at length 11, a 5-character name passes (11 + 5 =
            // 16) and the result is 17 characters, of which the separator is trimmed below.
            if (groupName.length() + info.getName().length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
            groupName += info.getName() + "、";
            // Example: Me, Alice, Bob gives Me、 (3), Me、Alice、 (9), Me、Alice、Bob、 (13), and the
            // trailing 、 is removed below to leave Me、Alice、Bob.
            if (groupName.length() >= GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
        }
        // Removes the separator that each appended name leaves at the end.
        if (groupName.endsWith("、")) {
            groupName = groupName.substring(0, groupName.length() - 1);
        }
    }

    private void initUploadPortrait() {
        uploadPortrait = new UploadPortraitUtil(this);
        ivAddGroupPortrait.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Names the picked photo after the hash of the current selectedIds, the same key
                // the composite portrait uses.
                uploadPortrait.getPhotoUtils().setName(Utils.shortMD5(selectedIds));
                uploadPortrait.showPhotoDialog(CheckSelectedDetailActivity.this);
            }
        });
        // On success, the returned URL replaces the composite portrait in createGroup; on failure,
        // the loading shown in onActivityResult is cancelled and a network error is shown.
        uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadSuccess(String avatarUrl, String savePath) {
                CheckSelectedDetailActivity.this.groupPortraitUrl = avatarUrl;
                updatePortrait();
            }

            @Override
            public void onUploadFailed(RceErrorCode errorCode) {
                SLog.e("Teams-Log", TAG, "upload fail : " + errorCode);
                cancelLoading();
                ToastUtil.showToast(getString(R.string.rce_network_error));
            }
        });
    }

    private UploadPortraitUtil uploadPortrait;

    /**
     * Resizes the add-portrait view to the 48 dimension resource, shows the uploaded image in it,
     * and ends the loading started when the photo result came back.
     */
    private void updatePortrait() {
        int imageSize = (int) getResources().getDimension(R.dimen.rce_dimen_size_48);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivAddGroupPortrait.getLayoutParams();
        params.width = imageSize;
        params.height = imageSize;
        ivAddGroupPortrait.setLayoutParams(params);
        GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(ivAddGroupPortrait.getContext(),
                groupPortraitUrl, ivAddGroupPortrait);
        cancelLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 2, 3 and 4 go to the photo helper, with code 2 also showing loading on
        // success; code 10010 is handled here by resolving a file path first.
        switch (requestCode) {
            case 3:
            case 4:
                uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                break;
            // Loading starts before the helper runs and is cleared by updatePortrait or by the
            // upload failure callback.
            case 2:
                if (resultCode == RESULT_OK) {
                    showLoading();
                }
                uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                break;
            case 10010:    // 选取本地文件
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The URI is resolved to a file path, and nothing happens when no file
                        // exists at that path.
                        String filePath = FileUtil.getRealFilePathFromUri(getApplicationContext(), uri);
                        File file = new File(filePath);
                        if (file.exists()) {
                            if (uploadPortrait != null && uploadPortrait.getPhotoUtils() != null) {
                                // Passes a compressed thumbnail URI and the original path to the
                                // helper's photo-result listener, when that listener is set.
                                Uri outUri = uploadPortrait.getPhotoUtils().compressThumbUri(this, Uri.parse("file://" + filePath));
                                if (uploadPortrait.getPhotoUtils().getOnPhotoResultListener() != null) {
                                    uploadPortrait.getPhotoUtils().getOnPhotoResultListener()
                                            .onPhotoResult(outUri, Uri.parse(filePath));
                                }
                            }
                        }
                    }
                }
                break;
        }

    }
}
