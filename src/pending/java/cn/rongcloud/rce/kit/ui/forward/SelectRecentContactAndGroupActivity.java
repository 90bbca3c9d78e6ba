/*
 * Lets the user pick people and groups from the recent conversation list, either to start a new
 * group chat or to add members to an existing group. onCreate builds the views and reads the mode
 * and limits from the launching Intent. It then loads conversations asynchronously, drops robots,
 * notices and the self chat, fills in names and portraits from group and staff data, sorts by last
 * sent time and hands row models to the adapter. The selection lives in a static map keyed by
 * target id, which row clicks, the detail and search page results and onResume all keep in step
 * with row check marks and the summary bar. On confirm, private picks and members of picked groups
 * merge into one id set that either opens group setup or goes back to the caller.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.SetGroupInfoActivity;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import cn.rongcloud.widget.WaterMark;

import com.google.gson.Gson;

import io.rong.common.RLog;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 从最近会话中选择联系人和群组（新建群聊、群组添加成员）
 * 注意：如果新增特殊会话列表，请参照已有过滤逻辑做修改
 */
public class SelectRecentContactAndGroupActivity extends BaseActivity {
    /**
     * Root container whose background receives the watermark drawable. initData finds it before
     * setForwardWaterMark needs it.
     */
    private RelativeLayout containerView;
    // 是否是新建群聊跳轉類型
    private boolean isCreateGroup;
    // 最大群聊人數
    private int groupIdsMaxCount;
    // 是否是邀請成員加入群組跳轉
    private boolean isAddNewContactToGroup;
    /**
     * Member ids already in the target group, replaced by the Intent extra in initData. When that
     * extra is absent the lookup yields null, which handleConversations checks for.
     * handleConversations pre-checks rows whose id is in this list, and onConfirmClick merges the
     * list into its result.
     */
    private ArrayList<String> oldGroupMemberIds = new ArrayList<>();
    // 被邀請群組的最大能容納人數
    private int groupIdsLimit;

    /**
     * Row models turned on by a click. onActivityResult scans this set to clear the check marks of
     * ids removed on the detail page. Rows pre-checked as existing members are never added here.
     */
    private HashSet<SelectRecentContactAndGroupAdapter.ListItemModel> selectedItems;
    /**
     * Static, so every instance of this activity shares it. initData replaces it with a new set
     * each time an instance is created.
     */
    private static HashSet<String> selectedItemIds;
    /**
     * The selection itself, keyed by target id and kept in insertion order, which is also the
     * order handed to the detail page. It is static and replaced in initData, so a later instance
     * takes over the field. Values are either ForwardContactInfo entries with name and portrait,
     * or bare SelectedContactInfo entries from the search page that hold only id and type.
     */
    private static LinkedHashMap<String, SelectedContactInfo> selectedContactInfoList;
    // The map instance created by this activity in initData.
    private LinkedHashMap<String, SelectedContactInfo> ownSelectedContactInfoList;

    private TextView selectedConfirmTextView;
    private TextView selectedShowTextView;
    private LinearLayout summaryLinearLayout;

    /**
     * Models built in the conversation callbacks, groups first and then private chats.
     * handleConversations sorts this list in place by sent time.
     */
    private List<ConversationModel> recentConversations;
    private SelectRecentContactAndGroupAdapter adapter;
    /**
     * The same list instance given to the adapter, so rows appended later by the async load also
     * show through this reference.
     */
    private List<SelectRecentContactAndGroupAdapter.ListItemModel> defaultModelList;

    private static final int TIME_DELAY = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_select_forward_contact);
        initData();
        initRecyclerView();
    }

    /**
     * Creates fresh selection containers, wires the summary and confirm views, and reads the mode
     * flags and limits from the Intent. Without those extras, groupIdsLimit falls back to 3000 and
     * groupIdsMaxCount to 5000.
     */
    private void initData() {
        selectedItems = new HashSet<>();
        selectedItemIds = new HashSet<>();
        selectedContactInfoList = new LinkedHashMap<>();
        // Remembers which map this instance created, so onDestroy clears it only while no later
        // instance has replaced the static field.
        ownSelectedContactInfoList = selectedContactInfoList;
        recentConversations = new ArrayList<>();
        containerView = findViewById(R.id.layout_select_forward_contact);

        RecyclerView recyclerView = findViewById(R.id.rv_select_forward_contact);

        summaryLinearLayout = findViewById(R.id.ll_selected_show_view);
        summaryLinearLayout.setVisibility(View.VISIBLE);
        selectedShowTextView = findViewById(R.id.tv_selected_show_view);
        selectedConfirmTextView = findViewById(R.id.tv_selected_confirm);

        adapter = new SelectRecentContactAndGroupAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The summary setup that follows needs both text views and the new selection map, all
        // created above. It starts with an empty selection, so both buttons begin unclickable and
        // in hint color.
        recyclerView.setAdapter(adapter);
        // 初始化选中区域View属性
        setSelectedContactViewProperty();

        // Opens the detail page with a snapshot of the current selection. Ids the user removes
        // there come back through the REMOVE_ITEMS branch of onActivityResult.
        selectedShowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<SelectedContactInfo> contactInfos = new ArrayList<>();
                contactInfos.addAll(selectedContactInfoList.values());
                Intent intent = new Intent(SelectRecentContactAndGroupActivity.this, ForwardSelectedDetailActivity.class);
                intent.putExtra(ForwardConst.FROM_FORWARD_GROUP, false);
                intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, contactInfos);
                // 60：已选详情页请求码
                startActivityForResult(intent, IntentRequestCode.REMOVE_ITEMS);
            }
        });
        // Confirm is clickable only after setSelectedContactViewProperty has found at least one
        // checkable pick.
        selectedConfirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmClick();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            // The extras are read after the summary was first refreshed above. That refresh
            // depends only on the map, so the mode is not needed yet.
            isCreateGroup = intent.getBooleanExtra(ForwardConst.CREATE_NEW_CHAT, false);
            isAddNewContactToGroup = intent.getBooleanExtra(ForwardConst.ADD_NEW_CONTACT_TO_GROUP, false);
            oldGroupMemberIds = intent.getStringArrayListExtra(ForwardConst.GROUP_MEMBER_IDS);
            groupIdsLimit = intent.getIntExtra(ForwardConst.GROUP_IDS_LIMIT, 3000);
            groupIdsMaxCount = intent.getIntExtra(ForwardConst.GROUP_IDS_MAX_COUNT, 5000);
        }
        // Runs only after containerView has been found above, and has an effect only when the
        // watermark feature is enabled.
        setForwardWaterMark();
    }

    /**
     * Expands the selection into user ids. A private pick adds its target id, and a group pick
     * adds every non-empty member id read from the local database; the set removes duplicates. A
     * group missing from the database shows a toast and aborts the whole confirm. When neither
     * mode flag is set, the ids are computed and nothing else happens.
     */
    private void onConfirmClick() {
        Set<String> tempIds = new HashSet<>();
        Iterator<SelectedContactInfo> iterator = selectedContactInfoList.values().iterator();
        while (iterator.hasNext()){
            SelectedContactInfo item = iterator.next();
            String targetId = item.getId();
            Conversation.ConversationType conversationType = item.getConversationType();
            if(conversationType == Conversation.ConversationType.PRIVATE){
                tempIds.add(targetId);
            }else if(conversationType == Conversation.ConversationType.GROUP){
                // Members come from the local database only, and a null result is treated as a
                // missing group.
                List<GroupMemberInfo> groupMembers = GroupTask.getInstance().getGroupMembersFromDb(targetId);
                if(groupMembers == null){
                    ToastUtil.showToast("群不存在");
                    return;
                }
                for (GroupMemberInfo groupMember:groupMembers ) {
                    String memberId = groupMember.getMemberId();
                    if(!memberId.isEmpty()){
                        tempIds.add(memberId);
                    }
                }
            }
        }
        // Creation mode passes the merged ids to the group setup page and closes this one. The ids
        // come from a HashSet, so their order is not fixed.
        if (isCreateGroup) {
            Intent intent = new Intent(SelectRecentContactAndGroupActivity.this, SetGroupInfoActivity.class);
            intent.putStringArrayListExtra("groupMembers", new ArrayList<>(tempIds));
            startActivity(intent);
            finish();
        } else if (isAddNewContactToGroup) {
            // 成员 + 群成员（原群成员[oldGroupMemberIds]+选中的成员[selectedContactInfoList]）
            for (String id : oldGroupMemberIds) {
                tempIds.add(id);
            }
            // Example: old members [a, b] with picks [b, c] give {a, b, c}, size 3, which passes
            // both checks. Picks [b] alone give {a, b}, size 2, equal to the old count, so nothing
            // new was chosen. Pre-checked existing members are already in the set and add nothing
            // to it.
            if (tempIds.size() > groupIdsLimit) {
                ToastUtil.showToast("已超过群组最大人数");
                return;
            } else if (tempIds.size() == oldGroupMemberIds.size()) {
                ToastUtil.showToast("选择的成员均已存在");
                return;
            }
            Intent backIntent = new Intent();
            backIntent.putStringArrayListExtra("pickedIds", new ArrayList<>(tempIds));//返回原群成员与新选成员的ids
            setResult(RESULT_OK, backIntent);
            finish();
        }
    }

    /**
     * 创建群组 挑选联系人
     */
    public static void startCreateGroupActivity(Activity context, int groupIdsMaxCount) {
        // Launches in creation mode with request code 0. No member ids are passed, so no rows
        // start checked.
        Intent intent = new Intent(context, SelectRecentContactAndGroupActivity.class);
        intent.putExtra(ForwardConst.CREATE_NEW_CHAT, true);
        intent.putExtra(ForwardConst.GROUP_IDS_MAX_COUNT, groupIdsMaxCount);
        context.startActivityForResult(intent, 0);
    }

    /**
     * 群组中添加成员
     *
     * @param context       当前上下文
     * @param oldMemberIds  原群成员
     * @param groupIdsLimit 群成员拉入最大上限
     */
    public static void startGroupAddMemberActivity(Activity context
            , ArrayList<String> oldMemberIds
            , int groupIdsLimit
            , int requestCode) {
        // Launches in add mode. Under the given request code the caller receives RESULT_OK and the
        // pickedIds extra set by onConfirmClick.
        Intent intent = new Intent(context, SelectRecentContactAndGroupActivity.class);
        intent.putExtra(ForwardConst.ADD_NEW_CONTACT_TO_GROUP, true);
        intent.putStringArrayListExtra(ForwardConst.GROUP_MEMBER_IDS, oldMemberIds);
        intent.putExtra(ForwardConst.GROUP_IDS_LIMIT, groupIdsLimit);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreateActionBar(ActionBar bar) {
        super.onCreateActionBar(bar);
        // Replaces the action bar with the custom title layout. The multi-select toggle is hidden
        // because rows on this screen always toggle in place.
        final View actionBar = bar.setActionBar(R.layout.rce_activity_select_forward_contact_title_bar);
        actionBar.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView editTextView = actionBar.findViewById(R.id.tv_select_forward_contact_multi);
        editTextView.setVisibility(View.GONE);
        LinearLayout searchBar = actionBar.findViewById(R.id.lly_actionbar_search);
        // Search opens with a snapshot of the current selection and a fixed limit of 5000, not the
        // limits read from the Intent. In add mode the old member ids go along too. When neither
        // mode is set, the tap does nothing.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到搜索页面
                ArrayList<SelectedContactInfo> selectedContactInfos = new ArrayList<>();
                selectedContactInfos.addAll(selectedContactInfoList.values());
                if (isCreateGroup) {
                    SelectSearchContactAndGroupActivity.startCreateGroupSearchActivity(SelectRecentContactAndGroupActivity.this
                            , selectedContactInfos
                            , 5000);
                } else if (isAddNewContactToGroup) {
                    SelectSearchContactAndGroupActivity.startGroupAddMemberActivity(SelectRecentContactAndGroupActivity.this
                            , oldGroupMemberIds
                            , selectedContactInfos
                            , 5000);
                }
            }
        });
    }

    /**
     * Chains three async lookups: the conversation list, then local group info for the kept group
     * ids, then staff info for the kept user ids. Only the last success posts rows to the adapter
     * and hides the loading view. Any failure just hides the loading view and leaves the
     * divider-only list. The adapter gets modelList at the end of this method, before the data
     * arrives, and later rows are appended to that same list.
     */
    private void initRecyclerView() {
        showLoading();
        List<SelectRecentContactAndGroupAdapter.ListItemModel> modelList = new ArrayList<>();
        // A divider always sits first, and every later model is appended after it.
        modelList.add(new SelectRecentContactAndGroupAdapter.DividerModel());
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // A null list is logged and leaves only the divider.
                if (conversations != null) {
                    List<String> groupIds = new ArrayList<>();
                    List<String> tempUserIds = new ArrayList<>();
                    List<Conversation> filteredConvs = new ArrayList<>();
                    for (Conversation conversation : conversations) {
                        Conversation.ConversationType conversationType = conversation.getConversationType();
                        String targetId = conversation.getTargetId();
                        // Groups are kept here without further checks. Groups with an empty name
                        // are dropped later, once group info is known.
                        if (conversationType == Conversation.ConversationType.GROUP) {
                            groupIds.add(targetId);
                            filteredConvs.add(conversation);
                        } else if (conversationType == Conversation.ConversationType.PRIVATE) {
                            // Checks that need no database lookup come first: the approval robot,
                            // conversations whose sender id is the work notice account, the file
                            // transfer robot, and the chat with oneself.
                            boolean isApprovalRobot = TextUtils.equals(targetId, FeatureConfigManager.getInstance().getApprovalRobotId());
                            boolean isWorkNotice = TextUtils.equals(conversation.getSenderUserId(), "worknotice");
                            boolean isFileTransferRobot = TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId());
                            boolean isSelfChat = TextUtils.equals(targetId, RongIM.getInstance().getCurrentUserId());
                            if (isApprovalRobot || isWorkNotice || isFileTransferRobot || isSelfChat) {// 过滤审批机器人、审批通知、文件助手、自己的会话
                                continue;
                            }
                            // A local staff record lets robots and applications be dropped early.
                            // A user with no local record is kept and looked up later through
                            // getStaffInfoList.
                            StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(conversation.getTargetId());
                            if (null != staffInfo) {
                                UserType staffInfoUserType = staffInfo.getUserType();
                                // 过滤机器人、应用会话
                                if (staffInfoUserType != UserType.ROBOT && staffInfoUserType != UserType.APPLICATION) {
                                    tempUserIds.add(conversation.getTargetId());
                                    filteredConvs.add(conversation);
                                }
                            } else {
                                tempUserIds.add(conversation.getTargetId());
                                filteredConvs.add(conversation);
                            }
                        }
                    }
                    // Group info is fetched once for all kept groups. The helper lookups below
                    // then scan the returned list by id for each conversation.
                    GroupTask.getInstance().getGroupBaseInfosFromDb(groupIds, new Callback<List<GroupInfo>>() {
                        @Override
                        public void onSuccess(List<GroupInfo> groupInfoList) {
                            // This pass builds group models only. Private conversations are built
                            // in the staff callback, so groups are added to recentConversations
                            // first.
                            for (Conversation conversation : filteredConvs) {
                                ConversationModel conversationModel = new ConversationModel();
                                conversationModel.setConversation(conversation);
                                if (conversation.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                                    // Groups use the conversation's sent time as their sort key,
                                    // the same as private chats below.
                                    conversationModel.setSentTime(conversation.getSentTime());
                                    conversationModel.setMemberCnt(getMemberCount(conversation.getTargetId(), groupInfoList));
                                    conversationModel.setName(getGroupName(conversation.getTargetId(), groupInfoList));
                                    String iconUrl = getGroupPortraitUrl(conversation.getTargetId(),groupInfoList);
                                    // When no portrait is stored, the default group portrait URI
                                    // is used and written back to the local group record, so later
                                    // loads find a stored URL.
                                    if(TextUtils.isEmpty(iconUrl)){
                                        Uri logoUri = PortraitUtils.getGroupPortraitUri(conversation.getTargetId()); // 获取群默认图像
                                        iconUrl = logoUri != null ? logoUri.toString() : null;
                                        if(iconUrl != null){
                                            GroupTask.getInstance().updateLocalGroupPortrait(conversation.getTargetId(), iconUrl);
                                        }
                                    }
                                    conversationModel.setPortraitUrl(iconUrl);
                                    conversationModel.setConversationType(Conversation.ConversationType.GROUP);
                                    conversationModel.setTargetId(conversation.getTargetId());
                                    // getGroupInfoById runs twice here, each time a linear scan.
                                    // The group type stays null when the group is absent from the
                                    // result.
                                    if (getGroupInfoById(conversation.getTargetId(), groupInfoList) != null) {
                                        conversationModel.setGroupType(getGroupInfoById(conversation.getTargetId(), groupInfoList).getType());
                                    }
                                    // An empty name also covers a group absent from groupInfoList,
                                    // because getGroupName then returns null.
                                    if (conversationModel.getConversationType() == Conversation.ConversationType.GROUP
                                            && TextUtils.isEmpty(conversationModel.getName())) {
                                        // 如果获取群信息为null，则过滤该群
                                        continue;
                                    }
                                    recentConversations.add(conversationModel);
                                }
                            }
                            UserTask.getInstance().getStaffInfoList(tempUserIds, new Callback<List<StaffInfo>>() {
                                @Override
                                public void onSuccess(List<StaffInfo> staffInfos) {
                                    // Read once for the loop. Conversations are checked again here
                                    // because users kept without a staff record in the first pass
                                    // were never tested for robot or application type.
                                    String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                                    for (Conversation conversation : filteredConvs) {
                                        // Robot user info from the database drives this second
                                        // filter, and the file transfer robot id is exempt from
                                        // it.
                                        UserBasicInfo userBasicInfo = UserTask.getInstance().getRobotUserInfoFromDb(conversation.getTargetId());
                                        // 过滤审批机器人及机器人、应用会话，文件传输助手除外
                                        // 过滤依据：UserType为ROBOT、APPLICATION且不与文件传输助手ID相同的用户，即为需要过滤的内置机器人
                                        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE
                                                && (conversation.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())
                                                || (userBasicInfo != null && (userBasicInfo.getUserType() == UserType.ROBOT
                                                || userBasicInfo.getUserType() == UserType.APPLICATION) && !userBasicInfo.getId().equals(fileTransferRobotId)))) {
                                            // Example: a private chat whose robot info says
                                            // APPLICATION and whose id differs from the file
                                            // transfer robot id is skipped. With the same type but
                                            // the file transfer robot id, it would pass on to the
                                            // branch below.
                                            continue;
                                        }
                                        ConversationModel conversationModel = new ConversationModel();
                                        conversationModel.setConversation(conversation);
                                        // Only private conversations become models here, since
                                        // groups were handled in the previous callback.
                                        if (conversation.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                                            conversationModel.setSentTime(conversation.getSentTime());
                                            conversationModel.setConversationType(Conversation.ConversationType.PRIVATE);
                                            conversationModel.setTargetId(conversation.getTargetId());
                                            // The file transfer robot takes its name and portrait
                                            // from its robot info. If that info is missing or has
                                            // a different id, the model keeps a null name and
                                            // portrait.
                                            if (conversation.getTargetId().equals(fileTransferRobotId)) {
                                                if (userBasicInfo != null && userBasicInfo.getId().equals(fileTransferRobotId)) {
                                                    conversationModel.setName(userBasicInfo.getName());
                                                    conversationModel.setPortraitUrl(userBasicInfo.getPortraitUrl());
                                                }
                                            } else {
                                                // The name and portrait come first from the freshly
                                                // fetched staff list, then from the staff record in
                                                // the database, and for the portrait finally from a
                                                // generated default avatar.
                                                String userName = getUserName(conversation.getTargetId(), staffInfos);
                                                StaffInfo userInfo = UserTask.getInstance().getStaffInfoFromDB(conversation.getTargetId());
                                                if ((null == userName || userName.isEmpty()) && null != userInfo) {
                                                    userName = userInfo.getName();
                                                }
                                                conversationModel.setName(userName);
                                                String portraitUri = getUserPortraitUrl(conversation.getTargetId(), staffInfos);
                                                if ((null == portraitUri || portraitUri.isEmpty()) && null != userInfo) {
                                                    portraitUri = userInfo.getPortraitUrl();
                                                }
                                                if (TextUtils.isEmpty(portraitUri)) {
                                                    // The generated avatar uses the name and sex from
                                                    // the fetched list only, so a name found solely in
                                                    // the database does not feed it. getUserSex returns
                                                    // -1 when no sex is known.
                                                    portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(
                                                            getUserName(conversation.getTargetId(), staffInfos)
                                                            , conversation.getTargetId()
                                                            , getUserSex(conversation.getTargetId(), staffInfos));
                                                }
                                                conversationModel.setPortraitUrl(portraitUri);
                                            }
                                            recentConversations.add(conversationModel);
                                        }
                                    }
                                    // Sorting and row building run inside this callback; only the
                                    // adapter update is posted with runOnUiThread.
                                    List<SelectRecentContactAndGroupAdapter.ListItemModel> models = handleConversations(recentConversations);
                                    if (models != null) {
                                        modelList.addAll(models);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // modelList is the same list the adapter already
                                            // holds, so setting it again mainly triggers the
                                            // refresh.
                                            adapter.setModelList(modelList);
                                            adapter.notifyDataSetChanged();
                                            summaryLinearLayout.setVisibility(View.VISIBLE);
                                            cancelLoading();
                                        }
                                    });
                                }

                                @Override
                                public void onFail(RceErrorCode rceErrorCode) {
                                    // Only the loading view is hidden, and any group models
                                    // already built are never turned into rows.
                                    cancelLoading();
                                }
                            });
                        }

                        @Override
                        public void onFail(RceErrorCode rceErrorCode) {
                            // Only the loading view is hidden, and the list stays at the single
                            // divider.
                            cancelLoading();
                        }
                    });
                } else {
                    cancelLoading();
                    RLog.e(TAG, "会话列表为空");
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Only the loading view is hidden, and the list stays at the single divider.
                cancelLoading();
            }
        });

        // Runs right after the request starts, before any callback fills the list.
        defaultModelList = modelList;
        adapter.setModelList(modelList);
        adapter.notifyDataSetChanged();
    }

    /**
     * 对会话按更新时间降序排序
     */
    private void sortConversationList(List<ConversationModel> conversationList) {
        // Sorts in place, newest first. An empty list gives endIndex -1 and a single element gives
        // 0, and quickSort leaves both untouched.
        quickSort(conversationList, 0, conversationList.size() - 1);
    }

    /**
     * Iterative quicksort. The stack holds pending ranges as pairs, with end pushed before start
     * so that each pop yields start and then end. After each partition only sub-ranges of at least
     * two elements are pushed, which is what ends the loop.
     */
    private void quickSort(List<ConversationModel> conversationList, int startIndex, int endIndex) {
        // startIndex大等于endIndex的时候无需排序
        LinkedList<Integer> stack = new LinkedList<>();
        if (startIndex < endIndex) {
            stack.push(endIndex);
            stack.push(startIndex);

            while (!stack.isEmpty()) {
                startIndex = stack.pop();
                endIndex = stack.pop();
                // 得到基准元素位置
                int pivotIndex = partition(conversationList, startIndex, endIndex);
                // 根据基准元素，分成两部分入栈继续排序
                if (startIndex < pivotIndex - 1) {
                    stack.push(pivotIndex - 1);
                    stack.push(startIndex);
                }

                if (endIndex > pivotIndex + 1) {
                    stack.push(endIndex);
                    stack.push(pivotIndex + 1);
                }
            }
        }
    }

    /**
     * The drawable replaces the container background. When the feature is off, the layout's own
     * background stays.
     */
    private void setForwardWaterMark() {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            WaterMark waterMark = new WaterMark.Builder(this).build();
            Drawable drawable = waterMark.getBitmapDrawable();
            containerView.setBackground(drawable);
        }
    }

    /**
     * Hole-filling partition in descending order of sentTime. The pivot's slot starts as the hole,
     * newer elements move left, older ones move right, and the pivot fills the meeting point.
     * Example with times [5, 9, 3, 7]: the pivot is 5, 7 moves to index 0, 3 is copied to index 3,
     * and the pointers meet at 2, giving [7, 9, 5, 3] and returning 2. Elements equal to the pivot
     * are passed over by both scans, so they stay on the side where they start.
     */
    private int partition(List<ConversationModel> conversationList, int startIndex, int endIndex) {
        // 取第一个位置的元素作为基准元素
        ConversationModel pivot = conversationList.get(startIndex);
        int left = startIndex;
        int right = endIndex;

        while (left < right) {
            // 先从右往左移动right指针，找到一个大于基准元素的元素，或者当两指针碰头的时候退出循环
            while (left < right && conversationList.get(right).getSentTime() <= pivot.getSentTime()) {
                right--;
            }

            // 此时right指向的元素大于基准元素(或者已经和left同时指向了基准元素)，将right指向的元素移到left的位置(或者将基准元素移到right的位置)
            conversationList.set(left, conversationList.get(right));

            // 从左往右移动left指针，找到一个小于基准元素的元素，或者当两指针碰头的时候退出循环并与基准元素交换
            while (left < right && conversationList.get(left).getSentTime() >= pivot.getSentTime()) {
                left++;
            }

            // 此时left指向的元素小于基准元素，将left指向的元素移到right指向的位置，继续循环
            conversationList.set(right, conversationList.get(left));
        }

        // 两指针碰头之后，再将基准元素放入碰头的位置
        conversationList.set(left, pivot);

        return left;
    }

    /**
     * Turns the sorted models into adapter rows and attaches a toggle listener to each. The
     * synchronized wrapper is a view over the same list, so sorting it also reorders
     * recentConversations. In add mode, rows whose id is an existing member start checked and go
     * into the selection map; this is how old members appear already selected.
     */
    private List<SelectRecentContactAndGroupAdapter.ListItemModel> handleConversations(List<ConversationModel> conversationList) {
        List<ConversationModel> list = Collections.synchronizedList(conversationList);
        List<SelectRecentContactAndGroupAdapter.ListItemModel> modelList = new ArrayList<>();
        // An empty input yields an empty list rather than null, so the caller adds nothing after
        // the divider.
        if (null == list || list.size() == 0) {
            return modelList;
        }
        this.sortConversationList(list);
        for (ConversationModel item : list) {
            String name = item.getName();
            int sex = item.getSex();
            String portraitUrl = item.getPortraitUrl();
            SelectRecentContactAndGroupAdapter.RecentContactModel recentContactModel = new SelectRecentContactAndGroupAdapter.RecentContactModel();
            GroupType groupType = item.getGroupType();
            recentContactModel.setConversationType(item.getConversationType());
            recentContactModel.setName(name);
            recentContactModel.setId(item.getTargetId());
            recentContactModel.setSex(sex);
            recentContactModel.setPortraitUri(portraitUrl);
            recentContactModel.setGroupType(groupType);
            // Pre-checked entries go into the map but not into selectedItems or selectedItemIds.
            if (null != oldGroupMemberIds && oldGroupMemberIds.size() > 0 && oldGroupMemberIds.contains(item.getTargetId())) {
                ForwardContactInfo contactInfo = new ForwardContactInfo();
                contactInfo.setId(recentContactModel.getId());
                contactInfo.setPortraitUrl(recentContactModel.getPortraitUri());
                contactInfo.setName(recentContactModel.getName());
                contactInfo.setConversationType(recentContactModel.getConversationType());
                contactInfo.setDefaultIcon(recentContactModel.getDefaultIcon());
                contactInfo.setGroupType(recentContactModel.getGroupType());
                selectedContactInfoList.put(recentContactModel.getId(), contactInfo);
                // 已加入群组的成员标记为选中
                recentContactModel.setChecked(true);
            }
            // The toggle is decided by the map, not by the row's own check flag. An id already in
            // the map is removed from all three selection containers and unchecked. Otherwise it
            // is added to them with a fresh ForwardContactInfo built from the row. Either way the
            // summary bar and the list are refreshed.
            recentContactModel.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedContactInfoList.keySet().contains(recentContactModel.getId())) {
                        selectedItemIds.remove(recentContactModel.getId());
                        selectedItems.remove(recentContactModel);
                        selectedContactInfoList.remove(recentContactModel.getId());
                        // 设置选中区域View属性
                        setSelectedContactViewProperty();
                        recentContactModel.setChecked(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        selectedItemIds.add(recentContactModel.getId());
                        selectedItems.add(recentContactModel);
                        recentContactModel.setChecked(true);
                        ForwardContactInfo contactInfo = new ForwardContactInfo();
                        contactInfo.setId(recentContactModel.getId());
                        contactInfo.setPortraitUrl(recentContactModel.getPortraitUri());
                        contactInfo.setName(recentContactModel.getName());
                        contactInfo.setConversationType(recentContactModel.getConversationType());
                        contactInfo.setDefaultIcon(recentContactModel.getDefaultIcon());
                        contactInfo.setGroupType(recentContactModel.getGroupType());
                        selectedContactInfoList.put(recentContactModel.getId(), contactInfo);
                        // 设置选中区域View属性
                        setSelectedContactViewProperty();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            modelList.add(recentContactModel);
        }
        return modelList;
    }


    /**
     * Unchecks every row and reinstalls the same toggle logic used in handleConversations, but
     * leaves the selection map unchanged, so a later onResume re-checks rows still in the map. It
     * also resets isExistSelectModel.
     */
    private void refreshSelectRecyclerView() {
        isExistSelectModel = false;
        List<SelectRecentContactAndGroupAdapter.ListItemModel> modelList = adapter.getModelList();
        if (modelList == null) {
            return;
        }
        for (SelectRecentContactAndGroupAdapter.ListItemModel listItemModel : modelList) {
            if (listItemModel instanceof SelectRecentContactAndGroupAdapter.RecentContactModel) {
                SelectRecentContactAndGroupAdapter.RecentContactModel recentModel = (SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel;
                recentModel.setChecked(false);
                // Called once per row. The result depends only on the map, so the repeated calls
                // give the same summary.
                setSelectedContactViewProperty();
                recentModel.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedContactInfoList.keySet().contains(listItemModel.getId())) {
                            selectedItemIds.remove(listItemModel.getId());
                            selectedItems.remove(listItemModel);
                            selectedContactInfoList.remove(listItemModel.getId());
                            // 设置选中区域View属性
                            setSelectedContactViewProperty();
                            ((SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel).setChecked(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            selectedItemIds.add(listItemModel.getId());
                            selectedItems.add(listItemModel);
                            ((SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel).setChecked(true);
                            ForwardContactInfo contactInfo = new ForwardContactInfo();
                            contactInfo.setId(listItemModel.getId());
                            contactInfo.setPortraitUrl(((SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel).getPortraitUri());
                            contactInfo.setName(((SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel).getName());
                            contactInfo.setConversationType(((SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel).getConversationType());
                            contactInfo.setDefaultIcon(((SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel).getDefaultIcon());
                            contactInfo.setGroupType(((SelectRecentContactAndGroupAdapter.RecentContactModel) listItemModel).getGroupType());
                            selectedContactInfoList.put(listItemModel.getId(), contactInfo);
                            // 设置选中区域View属性
                            setSelectedContactViewProperty();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two sources report back here: the detail page, with RESULT_OK and the removed ids, and
        // the search page, with result code 80 and the ids picked there. Other result codes go to
        // the base class. onResume runs afterwards and makes every row's check mark match the map
        // again.
        if (resultCode == RESULT_OK) {
            int activityId = requestCode;
            switch (activityId) {
                case IntentRequestCode.REMOVE_ITEMS: // 已选详情页返回
                    // Each removed id found in the map leaves the map and selectedItemIds. Only
                    // rows found in selectedItems are unchecked here; pre-checked member rows are
                    // unchecked later by onResume.
                    List<String> removedContactsId = data.getStringArrayListExtra(ForwardConst.REMOVED);
                    //从待选中删去
                    for (String id : removedContactsId) {
                        if (selectedContactInfoList.keySet().contains(id)) {
                            selectedItemIds.remove(id);
                            selectedContactInfoList.remove(id);
                            // 设置选中区域View属性
                            setSelectedContactViewProperty();
                            for (SelectRecentContactAndGroupAdapter.ListItemModel selectedItem : selectedItems) {
                                if (selectedItem.getId().equals(id)) {
                                    ((SelectRecentContactAndGroupAdapter.RecentContactModel) selectedItem).setChecked(false);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (resultCode == 80) {
            // Under result code 80 only the search page request code is handled; other requests
            // with that code are ignored.
            if (requestCode == IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY) { // 搜索页返回
                // When the search page sets isConfirm, this screen confirms right away after
                // merging the selection.
                boolean confirm = data.getBooleanExtra("isConfirm", false);
                ArrayList<String> selectedStaffIds =
                        data.getStringArrayListExtra(ForwardConst.SELECTED_STAFF_BACK);
                ArrayList<String> selectedGroupIds =
                        data.getStringArrayListExtra(ForwardConst.SELECTED_GROUP_BACK);
                // A missing group list becomes empty so that the row matching below can call
                // contains on it.
                if (selectedGroupIds == null) {
                    selectedGroupIds = new ArrayList<>();
                }
                // Ids first enter the map as bare entries holding only id and type, so picks with
                // no row on this screen still count at confirm.
                if (selectedStaffIds != null) {
                    //处理选中联系人
                    for (String id : selectedStaffIds) {
                        SelectedContactInfo contactInfo = new SelectedContactInfo();
                        contactInfo.setId(id);
                        contactInfo.setConversationType(Conversation.ConversationType.PRIVATE);
                        selectedContactInfoList.put(id, contactInfo);
                    }
                }

                if (selectedGroupIds != null) {
                    //处理选中群组
                    for (String id : selectedGroupIds) {
                        SelectedContactInfo contactInfo = new SelectedContactInfo();
                        contactInfo.setId(id);
                        contactInfo.setConversationType(Conversation.ConversationType.GROUP);
                        selectedContactInfoList.put(id, contactInfo);
                    }
                }

                // Rows are then matched against the returned lists. A match is checked and its
                // entry is replaced by a ForwardContactInfo with name and portrait. Any other row
                // is unchecked and dropped from the map, so the returned lists act as the full
                // selection for every row shown.
                for (SelectRecentContactAndGroupAdapter.ListItemModel recentModel : adapter.getModelList()) {
                    if (recentModel instanceof SelectRecentContactAndGroupAdapter.RecentContactModel) {
                        if ((selectedStaffIds != null && selectedStaffIds.contains(recentModel.getId()))
                                || selectedGroupIds.contains(recentModel.getId())) {
                            ((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).setChecked(true);
                            selectedItemIds.add(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getId());
                            ForwardContactInfo forwardContactInfo = new ForwardContactInfo();
                            forwardContactInfo.setId(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getId());
                            forwardContactInfo.setPortraitUrl(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getPortraitUri());
                            forwardContactInfo.setName(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getName());
                            forwardContactInfo.setConversationType(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getConversationType());
                            forwardContactInfo.setDefaultIcon(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getDefaultIcon());
                            forwardContactInfo.setGroupType(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getGroupType());
                            selectedContactInfoList.put(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getId(), forwardContactInfo);
                        } else {
                            ((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).setChecked(false);
                            selectedItemIds.remove(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getId());
                            selectedContactInfoList.remove(((SelectRecentContactAndGroupAdapter.RecentContactModel) recentModel).getId());
                        }
                    }
                }
                adapter.notifyDataSetChanged();

                if(confirm){
                    // Confirm runs on the merged map, so it sees search picks even when they have
                    // no row.
                    onConfirmClick();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //返回主界面时，更新列表选中状态使与selectedContactInfoList一致
        //每次联系人列表更新应该都会回到主界面，状态也会在此更新
        for (SelectRecentContactAndGroupAdapter.ListItemModel adapterModel : adapter.getModelList()) {
            if (adapterModel instanceof SelectRecentContactAndGroupAdapter.RecentContactModel) {
                SelectRecentContactAndGroupAdapter.RecentContactModel recentContactModel =
                        (SelectRecentContactAndGroupAdapter.RecentContactModel) adapterModel;
                if (selectedContactInfoList.keySet().contains(adapterModel.getId())) {
                    recentContactModel.setChecked(true);
                } else {
                    recentContactModel.setChecked(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
        setSelectedContactViewProperty();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared static map is cleared and set to null only when this instance created it;
        // setSelectedShowText checks for null for this reason. initData creates a new map the next
        // time the activity is created.
        if (selectedContactInfoList != null && selectedContactInfoList == ownSelectedContactInfoList) {
            selectedContactInfoList.clear();
            selectedContactInfoList = null;
        }
    }

    /**
     * Linear scan that returns the name from the first staff record with this user id, or null
     * when none matches. getUserPortraitUrl below works the same way.
     */
    private String getUserName(String userId, List<StaffInfo> staffInfoList) {
        for (StaffInfo staffInfo : staffInfoList) {
            if (staffInfo.getUserId().equals(userId)) {
                return staffInfo.getName();
            }
        }
        return null;
    }

    private String getUserPortraitUrl(String userId, List<StaffInfo> staffInfoList) {
        for (StaffInfo staffInfo : staffInfoList) {
            if (staffInfo.getUserId().equals(userId)) {
                return staffInfo.getPortraitUrl();
            }
        }
        return null;
    }

    /**
     * Reads sex from the staff record's extra JSON with Gson. An empty extra stops the scan and,
     * like no match at all, gives -1.
     */
    private int getUserSex(String userId, List<StaffInfo> staffInfoList) {
        for (StaffInfo staffInfo : staffInfoList) {
            if (staffInfo.getUserId().equals(userId)) {
                String json = staffInfo.getExtra();
                if (TextUtils.isEmpty(json)) {
                    break;
                } else {
                    Gson gson = new Gson();
                    StaffExtraInfo extraInfo = gson.fromJson(json, StaffExtraInfo.class);
                    return extraInfo.sex;
                }
            }
        }
        return -1;
    }

    /**
     * Returns 0 when the group is not in the list, the same value ConversationModel starts with.
     */
    private int getMemberCount(String id, List<GroupInfo> infoList) {
        for (GroupInfo groupInfo : infoList) {
            if (groupInfo.getId().equals(id)) {
                return groupInfo.getMemberCnt();
            }
        }
        return 0;
    }

    /**
     * The null returned for an unknown group is what makes the empty-name check in
     * initRecyclerView drop that group.
     */
    private String getGroupName(String id, List<GroupInfo> infoList) {
        for (GroupInfo groupInfo : infoList) {
            if (groupInfo.getId().equals(id)) {
                return groupInfo.getName();
            }
        }
        return null;
    }

    private GroupInfo getGroupInfoById(String id, List<GroupInfo> infoList) {
        for (GroupInfo groupInfo : infoList) {
            if (groupInfo.getId().equals(id)) {
                return groupInfo;
            }
        }
        return null;
    }

    /**
     * A null here makes the caller fall back to the default group portrait.
     */
    private String getGroupPortraitUrl(String id, List<GroupInfo> infoList) {
        for (GroupInfo groupInfo : infoList) {
            if (groupInfo.getId().equals(id)) {
                return groupInfo.getPortraitUrl();
            }
        }
        return null;
    }

    /**
     * Per-conversation holder filled in the load callbacks and turned into adapter rows by
     * handleConversations. setSex has no caller in this activity, so every row carries the default
     * 0.
     */
    private class ConversationModel {
        private Conversation conversation;

        private String targetId;

        private Conversation.ConversationType conversationType;

        private String name;

        private String portraitUrl;

        private int sex;

        /**
         * Last sent time copied from the conversation; partition compares it to order rows newest
         * first.
         */
        private long sentTime;
        private int memberCnt = 0;
        private GroupType groupType;

        public ConversationModel() {

        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public long getSentTime() {
            return sentTime;
        }

        public void setSentTime(long sentTime) {
            this.sentTime = sentTime;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public Conversation getConversation() {
            return conversation;
        }

        public void setConversation(Conversation conversation) {
            this.conversation = conversation;
        }

        public String getTargetId() {
            return targetId;
        }

        public int getMemberCnt() {
            return memberCnt;
        }

        public void setMemberCnt(int memberCnt) {
            this.memberCnt = memberCnt;
        }

        public GroupType getGroupType() {
            return groupType;
        }

        public void setGroupType(GroupType groupType) {
            this.groupType = groupType;
        }
    }

    boolean isExistSelectModel = false;

    /**
     * 设置选择联系人区域的属性，根据选择列表的人数多少进行相应的变化
     * 如显示/不显示，点击/不点击
     */
    protected void setSelectedContactViewProperty() {
        // Only entries whose isCheckable() is true make the two views clickable. The text set by
        // setSelectedShowText counts every entry.
        int selectCount = 0;
        for (SelectedContactInfo selectItem : selectedContactInfoList.values()) {
            if (selectItem.isCheckable()) {
                selectCount++;
            }
        }
        // With no checkable picks both views are unclickable and shown in hint color; otherwise
        // they turn blue.
        selectedShowTextView.setClickable(selectCount > 0);
        selectedShowTextView.setTextColor(selectCount > 0 ? getResources().getColor(R.color.rce_change_text_blue) :
                getResources().getColor(R.color.rce_change_text_hint));
        setSelectedShowText();
        selectedConfirmTextView.setClickable(selectCount > 0);
        selectedConfirmTextView.setTextColor(selectCount > 0 ? getResources().getColor(R.color.rce_change_text_blue) :
                getResources().getColor(R.color.rce_change_text_hint));
    }

    private void setSelectedShowText() {
        if (null == selectedContactInfoList) {
            return;
        }
        if (null == selectedShowTextView) {
            return;
        }

        // Entries with a null type count as users. Example: two private picks and one group pick
        // give the contacts text for 2 followed by the groups text for 1. With nothing selected,
        // the first branch shows the contacts text for 0.
        int groupCount = 0;
        int userCount = 0;
        for (SelectedContactInfo contactInfo : selectedContactInfoList.values()) {
            if (contactInfo.getConversationType() != null && contactInfo.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                groupCount++;
            } else {
                userCount++;
            }
        }
        if (groupCount == 0) {
            selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, userCount));
        } else if (userCount == 0) {
            selectedShowTextView.setText(getString(R.string.rce_selected_only_group, groupCount));
        } else {
            selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, userCount) + getString(R.string.rce_selected_groups_count, groupCount));
        }
    }
}
