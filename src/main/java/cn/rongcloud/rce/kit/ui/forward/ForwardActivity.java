/*
 * Shows the user's recent conversations as forward targets and sends the pending message or
 * messages to the chosen ones through ForwardManager. In single mode, tapping a row opens a
 * confirm dialog and forwards at once. In multi mode, taps toggle entries in
 * selectedContactInfoList, a map keyed by target id that is shared with selectedItemIds and
 * selectedItems, and the confirm button forwards to every entry. Sub-pickers for contacts, groups
 * and the selection detail screen report back through onActivityResult, which merges their ids
 * into the same map. resumeApp then re-syncs row checkmarks from it. Every successful path ends in
 * finishWithForwardSuccess, which returns the target list to the caller.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.router.From;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.StartMeetingActivityGrid;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RongIM;
import io.rong.imkit.feature.forward.ForwardManager;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 转发消息到联系人和讨论组页面
 */
public class ForwardActivity extends BaseActivity implements UserDataCacheManager.UserDataObserver {

    /**
     * Cap on how many targets row taps may add in multi mode; it is also the number shown in the
     * over-limit message. With 10 entries already selected, an eleventh tap only shows the message
     * and changes nothing.
     */
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;
    /**
     * Spacing in milliseconds between queued forwards. Message i of a one-by-one forward is posted
     * at i * 300 ms, so three messages go out at 0, 300 and 600 ms.
     */
    private static final int TIME_DELAY = 300;
    private LinearLayout summaryLinearLayout;
    private TextView selectedShowTextView;
    private TextView selectedConfirmTextView;
    /**
     * Static, so it outlives a single instance, but initData assigns a new empty set on every
     * create. It mirrors the key set of selectedContactInfoList and is updated in the same toggle
     * blocks.
     */
    private static HashSet<String> selectedItemIds;
    /**
     * Keyed by target id, so selecting the same conversation twice keeps one entry. Insertion
     * order is kept, so the summary, the detail screen and the multi dialog list targets in the
     * order they were picked. Its size decides whether confirm opens the single dialog (exactly
     * one) or the multi dialog.
     */
    private static LinkedHashMap<String, SelectedContactInfo> selectedContactInfoList;
    /**
     * The one message forwarded when isSingleForward is true. The recall handler also compares its
     * id against recalled messages.
     */
    private Message forwardMessage;
    private boolean isMulti = false;
    /**
     * Overwritten in initData by the intent extra. If that extra is absent this becomes null,
     * which is why the recall handler checks it before looping.
     */
    private ArrayList<Message> forwardMessages = new ArrayList<>();
    private ForwardAdapter adapter;
    private List<ConversationModel> recentConversations;
    private RelativeLayout containerView;
    private boolean isFromGroupQRCode;
    private boolean isFromMoment;
    private String pushContent;
    /**
     * Read with a default of true, so a caller that sends no flag gets single-message forwarding
     * of forwardMessage.
     */
    private boolean isSingleForward;
    /**
     * 0 means the list is forwarded one message at a time with TIME_DELAY spacing. Any other value
     * sends the whole list in one ForwardManager call.
     */
    private int combineIndex;

    private boolean isFromOnlineMeeting;  // 会议内转发
    /**
     * Read in onCreateActionBar with a default of true. While it is false, each exit path and
     * successful forward reopens StartMeetingActivityGrid.
     */
    private boolean isFromParticipant;  // 从参会人列表转发

    public boolean isMulti() {
        return isMulti;
    }

    /**
     * Row models ticked in multi mode. The REMOVE_ITEMS result looks up rows here by id to clear
     * their checkmark.
     */
    private HashSet<ForwardAdapter.ListItemModel> selectedItems;

    /**
     * Set to the list built from the conversation query and handed to the adapter.
     * refreshSelectRecyclerView edits the adapter's list in place, so inserts and removals there
     * change this same list.
     */
    private List<ForwardAdapter.ListItemModel> defaultModelList;

    /**
     * Order matters here. The observer is registered before the list loads so cache updates during
     * loading can refresh rows. initData must create the adapter and read the intent before
     * initRecyclerView fills the adapter and checks isFromOnlineMeeting.
     */
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        setContentView(R.layout.rce_activity_select_forward_contact);
        initData();
        initRecyclerView();
        EventBus.getDefault().register(this);
        initWorkHandler();
    }

    HandlerThread handlerThread;

    private Handler workHandler;

    /**
     * Starts a dedicated looper thread and a Handler bound to it. onDestroy quits the thread and
     * clears both references.
     */
    private void initWorkHandler() {
        handlerThread = new HandlerThread("forwardSearch");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Resets the three selection collections, wires the list and the summary bar buttons, and then
     * reads the forward payload from the intent. The click listeners read fields only when
     * clicked, so reading the extras last still gives them the values.
     */
    private void initData() {
        selectedItems = new HashSet<>();
        selectedItemIds = new HashSet<>();
        selectedContactInfoList = new LinkedHashMap<>();
        recentConversations = new ArrayList<>();
        containerView = findViewById(R.id.layout_select_forward_contact);
        RecyclerView recyclerView = findViewById(R.id.rv_select_forward_contact);
        closeDefaultAnimator(recyclerView);
        summaryLinearLayout = findViewById(R.id.ll_selected_show_view);
        selectedShowTextView = findViewById(R.id.tv_selected_show_view);
        selectedConfirmTextView = findViewById(R.id.tv_selected_confirm);
        adapter = new ForwardAdapter(this);
        setOnItemListener();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Called with an empty map, so both summary buttons start unclickable and in the hint
        // colour, and the text shows zero contacts.
        setSelectedContactViewProperty();
        // 查看已选择的联系人
        selectedShowTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The detail screen gets the current entries as a parcelable list. Ids removed
                // there come back under REMOVE_ITEMS and are dropped from the map in
                // onActivityResult.
                ArrayList<SelectedContactInfo> selectedContacts = new ArrayList<>();
                selectedContacts.addAll(selectedContactInfoList.values());
                Intent intent = new Intent(ForwardActivity.this, ForwardSelectedDetailActivity.class);
                intent.putExtra(CommonConstant.ForwardConst.FROM_FORWARD_GROUP, false);
                intent.putParcelableArrayListExtra("selectedContacts", selectedContacts);
                startActivityForResult(intent, IntentRequestCode.REMOVE_ITEMS);
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });

        selectedConfirmTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // With exactly one entry, its only key is fetched through toArray()[0] and that
                // target gets the single-target dialog with name and portrait. Two or more entries
                // go to the multi dialog. setSelectedContactViewProperty leaves the button
                // unclickable while no checkable entry exists.
                if (selectedContactInfoList.size() == 1) {
                    String id = (String) selectedContactInfoList.keySet().toArray()[0];
                    SelectedContactInfo selectedContactInfo = selectedContactInfoList.get(id);

                    showSingleForwardDialog(selectedContactInfo);
                } else {
                    showMultiForwardMessageDialog();
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            isFromMoment = intent.getBooleanExtra(CommonConstant.ForwardConst.IS_FROM_MOMENT, false);
            isFromGroupQRCode = intent.getBooleanExtra(CommonConstant.ForwardConst.IS_FROM_QRCODE_GROUP, false);
            // Defaults to true when the extra is missing. combineIndex below defaults to 0, which
            // means one-by-one forwarding.
            isSingleForward = intent.getBooleanExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, true);
            forwardMessage = intent.getParcelableExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE);
            forwardMessages = intent.getParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST);
            pushContent = intent.getStringExtra(CommonConstant.ForwardConst.PUSH_CONTENT);
            combineIndex = intent.getIntExtra(CommonConstant.ForwardConst.COMBINE_INDEX, 0);
        }
    }

    /**
     * Zero durations make notifyDataSetChanged after a checkbox toggle redraw immediately, without
     * fading. The cast assumes the RecyclerView still has its default item animator, which extends
     * SimpleItemAnimator; the method must run before any other animator is set.
     */
    public void closeDefaultAnimator(RecyclerView recyclerView) {
        // 将Item动画时长全部设为0
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        // 取消默认的change动画效果
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Installs the adapter-level click handler. In multi mode it toggles the tapped row in the
     * selection. Otherwise it asks for confirmation and forwards to that one conversation right
     * away.
     */
    private void setOnItemListener() {
        // 选择消息转发目标
        adapter.setOnItemClickListener(new ForwardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ForwardAdapter.RecentContactModel listItemModel) {
                if (isMulti) {
                    // 多选
                    if (selectedContactInfoList.keySet().contains(listItemModel.getId())) {
                        selectedItemIds.remove(listItemModel.getId());
                        selectedItems.remove(listItemModel);
                        selectedContactInfoList.remove(listItemModel.getId());
                        setSelectedContactViewProperty();
                        listItemModel.setChecked(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (selectedContactInfoList.size() < DEFAULT_MAX_FORWARD_COUNT) {
                            selectedItemIds.add(listItemModel.getId());
                            selectedItems.add(listItemModel);
                            listItemModel.setChecked(true);
                            // Snapshots the row's display data (name, portrait, default icon,
                            // group type) into the map entry. The summary, the detail screen and
                            // the confirm dialogs can then show the target without looking up the
                            // row again.
                            ForwardContactInfo forwardContactInfo = new ForwardContactInfo();
                            forwardContactInfo.setId(listItemModel.getId());
                            forwardContactInfo.setPortraitUrl(listItemModel.getPortraitUri());
                            forwardContactInfo.setName(listItemModel.getName());
                            forwardContactInfo.setConversationType(listItemModel.getConversationType());
                            forwardContactInfo.setDefaultIcon(listItemModel.getDefaultIcon());
                            forwardContactInfo.setGroupType(listItemModel.getGroupType());
                            selectedContactInfoList.put(listItemModel.getId(), forwardContactInfo);
                            setSelectedContactViewProperty();
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.showToast(getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT));
                        }
                    }
                } else {
                    ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
                    forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
                    forwardMessageDialog.setName(listItemModel.getName());
                    forwardMessageDialog.setPortraitUri(listItemModel.getPortraitUri());
                    forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                    forwardMessageDialog.setDefaultPortraitIcon(listItemModel.getDefaultIcon());
                    forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // A recalled-notification message is not forwarded. The activity just
                            // reports success for this target and finishes.
                            if (forwardMessage != null && forwardMessage.getContent() instanceof RecallNotificationMessage) {
                                finishWithForwardSuccess(listItemModel.getId(), listItemModel.getConversationType());
                                return;
                            }
                            String targetId = listItemModel.getId();
                            Conversation.ConversationType conversationType = listItemModel.getConversationType();

                            if (isSingleForward) {
                                startForwardMessage(targetId, conversationType, forwardMessage);
                            } else {
                                // 兼容逐条转发消息
                                if (combineIndex == 0) {
                                    for (int i = 0; i < forwardMessages.size(); i++) {
                                        int finalI = i;
                                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startForwardMessage(targetId, conversationType, forwardMessages.get(finalI));
                                            }
                                        }, TIME_DELAY * i);
                                    }
                                } else {
                                    // 合并转发消息
                                    ForwardManager.getInstance().forwardMessages(1, targetId, conversationType, forwardMessages);
                                }
                            }
                            Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();

                            finishWithForwardSuccess(targetId, conversationType);
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    });
                    forwardMessageDialog.show();
                }
            }
        });
    }

    /**
     * Sets up the custom title bar. It reads the two meeting flags from the intent here, then
     * wires back, the single/multi toggle and search.
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View titleBar = actionBar.setActionBar(R.layout.rce_activity_select_forward_contact_title_bar);
        titleBar.findViewById(R.id.iv_back).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Unless opened from the meeting participant list, going back first reopens the
                // meeting screen and then closes this one.
                if (!isFromParticipant) {
                    StartMeetingActivityGrid.startActivity(ForwardActivity.this, null);
                }
                finish();
            }
        });
        TextView titleTextView = titleBar.findViewById(R.id.tv_select_forward_contact_multi);
        isFromOnlineMeeting = getIntent().getBooleanExtra(CommonConstant.ForwardConst.IS_FROM_ONLINE_MEETING, false);
        isFromParticipant = getIntent().getBooleanExtra(CommonConstant.ForwardConst.IS_FROM_ONLINE_MEETING_PARTICIPANT_LIST, true);
        // Meeting launches hide the mode toggle. initRecyclerView forces multi mode for them once
        // the list has loaded.
        if (isFromOnlineMeeting) {
            titleTextView.setVisibility(View.GONE);
        }
        titleTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Switching mode does not clear selectedContactInfoList. Entries picked in multi
                // mode stay in the map after switching to single. refreshSelectRecyclerView(false)
                // also re-inserts the create-new-chat row.
                if (isMulti) {
                    titleTextView.setText(getString(R.string.rce_select_forward_contact_multi));
                    isMulti = false;
                    // 当前是多选状态，点击切换为单选状态
                    refreshSelectRecyclerView(false);
                    summaryLinearLayout.setVisibility(View.GONE);
                } else {
                    titleTextView.setText(getString(R.string.rce_select_forward_contact_single));
                    isMulti = true;
                    // 当前是单选状态，点击切换为多选状态
                    refreshSelectRecyclerView(true);
                    summaryLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        LinearLayout searchBarLinearLayout = titleBar.findViewById(R.id.lly_actionbar_search);
        searchBarLinearLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                // Only name, id, portrait URL and conversation type are copied into plain
                // SelectedContactInfo objects. The search screen does not receive default icon or
                // group type, or the ForwardContactInfo subtype.
                ArrayList<SelectedContactInfo> selectedContacts = new ArrayList<>();
                for (SelectedContactInfo selectedContactInfo : selectedContactInfoList.values()) {
                    SelectedContactInfo newSelectedContactInfo = new SelectedContactInfo();
                    newSelectedContactInfo.setName(selectedContactInfo.getName());
                    newSelectedContactInfo.setId(selectedContactInfo.getId());
                    newSelectedContactInfo.setPortraitUrl(selectedContactInfo.getPortraitUrl());
                    newSelectedContactInfo.setConversationType(selectedContactInfo.getConversationType());
                    selectedContacts.add(newSelectedContactInfo);
                }
                Intent intent;
                // Meeting launches exclude the file transfer robot's id from results and always
                // allow multi-select. Other launches pass an empty exclusion list and the current
                // mode.
                if (isFromOnlineMeeting) {
                    intent = new Intent(ForwardActivity.this, ForwardSelectContactAndGroupActivity.class);
                    String[] exceptRobotIds = {FeatureConfigManager.getInstance().getFileTransferRobotId()};
                    intent.putExtra(CommonConstant.ForwardConst.EXCEPT_ROBOT_IDS, exceptRobotIds); // 文件传输助手
                    intent.putExtra(CommonConstant.ForwardConst.IS_MULTI_SELECT, true);
                } else {
                    intent = new Intent(ForwardActivity.this, ForwardSelectContactAndGroupActivity.class);
                    String[] exceptRobotIds = {};
                    intent.putExtra(CommonConstant.ForwardConst.EXCEPT_ROBOT_IDS, exceptRobotIds);
                    intent.putExtra(CommonConstant.ForwardConst.IS_MULTI_SELECT, isMulti);
                }
                intent.putExtra(CommonConstant.ForwardConst.CREATE_NEW_CHAT, false);
                intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, isSingleForward);
                intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, forwardMessage);
                intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, combineIndex);
                intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                // The search picker is allowed 50 selections here, while the in-list contact
                // pickers below pass 10. When results come back, onActivityResult adds them to the
                // map without checking DEFAULT_MAX_FORWARD_COUNT.
                intent.putExtra("limit", 50);
                intent.putExtra("selfCheckFlag", 2);
                intent.putParcelableArrayListExtra("selectedContacts", selectedContacts);
                intent.putExtra("from", From.FORWARD_SELECT.getFrom());
                // The picker answers with result code 80 under this request code. onActivityResult
                // merges its staff and group ids into the selection.
                startActivityForResult(intent, IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY);
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });
    }

    /**
     * Loads conversations asynchronously, filters out ones that cannot be forward targets, sorts
     * and maps them to rows, then swaps the rows into the adapter on the UI thread. A null or
     * empty result shows a failure toast and leaves the list empty. A query error only hides the
     * loading indicator.
     */
    private void initRecyclerView() {
        List<ForwardAdapter.ListItemModel> modelList = new ArrayList<>();
        showLoading();
        IMTask.IMKitApi.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations == null || conversations.size() == 0) {
                    cancelLoading();
                    ToastUtil.showToast("获取聊天记录失败");
                    return;
                }
                // 过滤不可转发的会话
                List<Conversation> conversationList = new ArrayList<>();
                String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                for (Conversation conversation : conversations) {
                    if (conversation.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        conversationList.add(conversation);
                    } else {
                        boolean isApprovalRobot = (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) && (conversation.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId()));  // 审批机器人
                        boolean isWorkNotice = (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) && (conversation.getSenderUserId().equals("worknotice"));   // 工作通知
                        boolean isCurrentUser = conversation.getTargetId().equals(RongIM.getInstance().getCurrentUserId());
                        if (!isApprovalRobot && !isWorkNotice && !isCurrentUser) { // 过滤审批机器人/工作通知/自己会话
                            if (conversation.getTargetId().equals(fileTransferRobotId)) {
                                conversationList.add(conversation);
                            } else {
                                // 过滤机器人、应用和非正常状态的人员
                                StaffInfo info = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(conversation.getTargetId(), false);
                                if (info != null) {
                                    UserType userType = info.getUserType();
                                    StaffInfo.StaffState state = info.getState();
                                    if (userType != UserType.ROBOT && userType != UserType.APPLICATION && state == StaffInfo.StaffState.NORMAL) {
                                        conversationList.add(conversation);
                                    }
                                } else {
                                    // Uncached targets are kept only when their id starts with
                                    // this fixed prefix; the rest are dropped.
                                    if (conversation.getTargetId().startsWith("MDEP")) {
                                        conversationList.add(conversation);
                                    }
                                }
                            }
                        }
                    }
                }
                List<ForwardAdapter.ListItemModel> listModels = handleConversations(conversationList);
                if (listModels != null) {
                    modelList.addAll(listModels);
                }
                // The result callback is not assumed to run on the main thread, so adapter changes
                // and the loading indicator are posted to the UI thread.
                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        defaultModelList = modelList;
                        adapter.setModelList(defaultModelList);
                        adapter.notifyDataSetChanged();
                        cancelLoading();
                        // Meeting launches open straight into multi mode with the summary bar
                        // shown, matching the hidden mode toggle.
                        if (isFromOnlineMeeting) {
                            isMulti = true;
                            refreshSelectRecyclerView(true);
                            summaryLinearLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                cancelLoading();
            }
        });
    }

    /**
     * Sorts in place: pinned conversations first, then newest sentTime first within each group.
     * For example, a pinned chat at time 100 comes before an unpinned one at 500, and two unpinned
     * chats at 500 and 300 stay in that order. Times are compared with explicit branches, not
     * subtraction, so long values cannot overflow an int result.
     */
    private void sortConversationList(List<Conversation> conversationList) {
        if (conversationList == null) {
            return;
        }
        // 根据置顶和时间进行排序
        conversationList.sort(new Comparator<Conversation>() {
            @Override
            public int compare(Conversation conversation1, Conversation conversation2) {
                if ((conversation1.isTop() && conversation2.isTop()) || (!conversation1.isTop() && !conversation2.isTop())) {
                    if (conversation1.getSentTime() > conversation2.getSentTime()) {
                        return -1;
                    } else if (conversation1.getSentTime() < conversation2.getSentTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (conversation1.isTop() && !conversation2.isTop()) {
                    return -1;
                } else if (!conversation1.isTop() && conversation2.isTop()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Sorts the filtered list and builds one RecentContactModel per conversation. The name comes
     * from the staff or group cache, or is empty when the entry is not cached or the type is
     * neither private nor group. The portrait is the conversation's own URL, with the generic
     * default portrait as fallback icon. The wrapper is a view over the same list, so sorting
     * reorders the caller's list too. The result is never null; empty input gives an empty list.
     */
    private List<ForwardAdapter.ListItemModel> handleConversations(List<Conversation> conversationList) {
        List<Conversation> conversations = Collections.synchronizedList(conversationList);
        List<ForwardAdapter.ListItemModel> listModels = new ArrayList<>();
        if (conversations != null && conversations.size() != 0) {
            sortConversationList(conversations);
            Iterator<Conversation> iterator = conversations.iterator();
            while (iterator.hasNext()) {
                Conversation conversation = iterator.next();
                int defaultIcon = R.drawable.comm_default_portrait;
                ForwardAdapter.RecentContactModel recentContactModel = new ForwardAdapter.RecentContactModel();
                String name = "";
                if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    StaffInfo contactInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(conversation.getTargetId(), false);
                    if (contactInfo != null) {
                        name = contactInfo.getName();
                    }

                } else if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
                    GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfoOnlyCacheNoPortrait(conversation.getTargetId());
                    if (groupInfo != null) {
                        name = groupInfo.getName();
                    }
                }
                // A second reference to the same model, so the setters below fill the object added
                // to listModels.
                ForwardAdapter.RecentContactModel contactModel = recentContactModel;
                contactModel.setConversationType(conversation.getConversationType());
                contactModel.setId(conversation.getTargetId());
                contactModel.setPortraitUri(conversation.getPortraitUrl());
                contactModel.setName(name);
                contactModel.setDefaultIcon(defaultIcon);
                listModels.add(recentContactModel);

            }

        }
        return listModels;
    }

    /**
     * Recomputed on every refreshSelectRecyclerView call. It records whether the adapter's list
     * holds any SelectModel row, and gates both the removal of leading rows in multi mode and the
     * re-insertion of the create-new-chat row in single mode.
     */
    boolean isExistSelectModel = false;

    /**
     * Rebinds row behaviour for the requested mode, editing the adapter's list in place. Multi
     * mode removes leading rows, turns the remaining SelectModel into a more-contacts entry and
     * makes contact rows toggle selection. Single mode turns SelectModel into a select-group
     * entry, makes contact rows open the confirm dialog and puts a create-new-chat row at the top.
     * If the adapter has no list yet, nothing changes.
     */
    private void refreshSelectRecyclerView(boolean isMulti) {
        isExistSelectModel = false;
        List<ForwardAdapter.ListItemModel> modelList = adapter.getModelList();
        if (modelList == null) {
            return;
        }
        for (ForwardAdapter.ListItemModel listItemModel : modelList) {
            if (listItemModel instanceof ForwardAdapter.SelectModel) {
                isExistSelectModel = true;
            }
        }
        if (isMulti) {
            // Removal is by position. It drops the row at index 0, which is where single mode puts
            // the create-new-chat row, and in a meeting also the row that then moves to index 0.
            // It runs only when some SelectModel row was found.
            if (isExistSelectModel) {
                modelList.remove(0);
                if (isFromOnlineMeeting) {
                    modelList.remove(0);
                }
            }
            for (ForwardAdapter.ListItemModel listItemModel : modelList) {
                if (listItemModel instanceof ForwardAdapter.SelectModel) {
                    // In a meeting, SelectModel rows that survive keep their previous label and
                    // listener.
                    if (isFromOnlineMeeting) continue;
                    ForwardAdapter.SelectModel selectModel = (ForwardAdapter.SelectModel) listItemModel;
                    selectModel.setName(getString(R.string.rce_select_forward_more_contact));
                    selectModel.setListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // As in the search handler, only the basic fields are copied so the
                            // contact picker can pre-check current targets. Its result also comes
                            // back as code 80 under TO_FORWARD_SELECT_ACTIVITY.
                            ArrayList<SelectedContactInfo> selectedContacts = new ArrayList<>();
                            for (SelectedContactInfo selectedContactInfo : selectedContactInfoList.values()) {
                                SelectedContactInfo newSelectedContactInfo = new SelectedContactInfo();
                                newSelectedContactInfo.setName(selectedContactInfo.getName());
                                newSelectedContactInfo.setId(selectedContactInfo.getId());
                                newSelectedContactInfo.setPortraitUrl(selectedContactInfo.getPortraitUrl());
                                newSelectedContactInfo.setConversationType(selectedContactInfo.getConversationType());
                                selectedContacts.add(newSelectedContactInfo);
                            }
                            Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                            intent.putExtra(CommonConstant.ForwardConst.IS_MULTI_SELECT, true);
                            intent.putExtra(CommonConstant.ForwardConst.CREATE_NEW_CHAT, false);
                            intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, isSingleForward);
                            intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, forwardMessage);
                            intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                            intent.putExtra("limit", 10);
                            intent.putExtra("selfCheckFlag", 2);
                            intent.putParcelableArrayListExtra("selectedContacts", selectedContacts);
                            intent.putExtra("from", From.FORWARD_SELECT.getFrom());
                            startActivityForResult(intent, IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY);
                            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                        }
                    });
                } else if (listItemModel instanceof ForwardAdapter.RecentContactModel) {
                    // Clears only the visible checkmark; the map entry stays. resumeApp later
                    // re-checks any row whose id is still in selectedContactInfoList.
                    ForwardAdapter.RecentContactModel model = (ForwardAdapter.RecentContactModel) listItemModel;
                    model.setChecked(false);
                    setSelectedContactViewProperty();
                    model.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same toggle and limit as the adapter-level multi handler: remove
                            // when present, otherwise add a ForwardContactInfo snapshot while
                            // under ten entries, or show the limit toast.
                            if (selectedContactInfoList.keySet().contains(listItemModel.getId())) {
                                selectedItemIds.remove(listItemModel.getId());
                                selectedItems.remove(listItemModel);
                                selectedContactInfoList.remove(listItemModel.getId());
                                setSelectedContactViewProperty();
                                ((ForwardAdapter.RecentContactModel) listItemModel).setChecked(false);
                                adapter.notifyDataSetChanged();
                            } else {
                                if (selectedContactInfoList.size() < DEFAULT_MAX_FORWARD_COUNT) {
                                    selectedItemIds.add(listItemModel.getId());
                                    selectedItems.add(listItemModel);
                                    (((ForwardAdapter.RecentContactModel) listItemModel)).setChecked(true);
                                    ForwardContactInfo forwardContactInfo = new ForwardContactInfo();
                                    forwardContactInfo.setId(listItemModel.getId());
                                    forwardContactInfo.setPortraitUrl((((ForwardAdapter.RecentContactModel) listItemModel)).getPortraitUri());
                                    forwardContactInfo.setName((((ForwardAdapter.RecentContactModel) listItemModel)).getName());
                                    forwardContactInfo.setConversationType((((ForwardAdapter.RecentContactModel) listItemModel)).getConversationType());
                                    forwardContactInfo.setDefaultIcon((((ForwardAdapter.RecentContactModel) listItemModel)).getDefaultIcon());
                                    forwardContactInfo.setGroupType((((ForwardAdapter.RecentContactModel) listItemModel)).getGroupType());
                                    selectedContactInfoList.put(listItemModel.getId(), forwardContactInfo);
                                    setSelectedContactViewProperty();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(ForwardActivity.this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        } else {
            for (ForwardAdapter.ListItemModel listItemModel : modelList) {
                if (listItemModel instanceof ForwardAdapter.SelectModel) {
                    ForwardAdapter.SelectModel selectModel = (ForwardAdapter.SelectModel) listItemModel;
                    selectModel.setName(getString(R.string.rce_select_forward_select_group));
                    selectModel.setListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // The group picker is opened in forwarding mode with the payload. It
                            // is started under the FORWARD_GROUP request code, and
                            // onActivityResult acts on the result code it returns.
                            Intent intent = new Intent(ForwardActivity.this, ForwardSelectGroupActivity.class);
                            intent.putExtra(CommonConstant.ForwardConst.IS_FORWARD, true);
                            intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, isSingleForward);
                            intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, forwardMessage);
                            intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                            intent.putExtra("from", From.FORWARD_SELECT_SINGLE.getFrom());
                            startActivityForResult(intent, IntentRequestCode.FORWARD_GROUP);
                            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);

                        }
                    });
                } else if (listItemModel instanceof ForwardAdapter.RecentContactModel) {
                    ForwardAdapter.RecentContactModel contactModel = (ForwardAdapter.RecentContactModel) listItemModel;
                    // In single mode each conversation row confirms and forwards directly. This
                    // listener sends the list message by message at TIME_DELAY spacing and does
                    // not read combineIndex or check for a recalled message.
                    contactModel.setListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
                            forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
                            forwardMessageDialog.setName(contactModel.getName());
                            forwardMessageDialog.setPortraitUri(contactModel.getPortraitUri());
                            forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                            forwardMessageDialog.setDefaultPortraitIcon(contactModel.getDefaultIcon());
                            forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    if (isSingleForward) {
                                        startForwardMessage(contactModel.getId(), contactModel.getConversationType(), forwardMessage);
                                    } else {
                                        for (int i = 0; i < forwardMessages.size(); i++) {
                                            int finalI = i;
                                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startForwardMessage(contactModel.getId(), contactModel.getConversationType(), forwardMessages.get(finalI));
                                                }
                                            }, TIME_DELAY * i);
                                        }
                                    }
                                    // The success toast and finish happen immediately; any delayed
                                    // per-message forwards run afterwards on the background
                                    // handler.
                                    Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                                    finishWithForwardSuccess(contactModel.getId(), contactModel.getConversationType());
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                }
                            });
                            forwardMessageDialog.show();
                        }
                    });
                }
            }
            // This row opens the contact picker to start a new chat. It passes the payload, a
            // limit of 10 and selfCheckFlag 1, under the FORWARD_NEW_CONTACT request code.
            ForwardAdapter.SelectModel createNewChatModel = new ForwardAdapter.SelectModel(getString(R.string.rce_select_forward_create_new_chat), new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                    intent.putExtra(CommonConstant.ForwardConst.IS_FORWARD, true);
                    intent.putExtra(CommonConstant.ForwardConst.CREATE_NEW_CHAT, true);
                    intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, isSingleForward);
                    intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, forwardMessage);
                    intent.putExtra("limit", 10);
                    intent.putExtra("selfCheckFlag", 1);
                    intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                    intent.putExtra("from", From.FORWARD_SELECT_SINGLE.getFrom());
                    startActivityForResult(intent, IntentRequestCode.FORWARD_NEW_CONTACT);
                    overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                }
            });

            // The row is added at index 0 only when the list had a SelectModel row. This mirrors
            // the positional removal done when entering multi mode.
            if (isExistSelectModel) {
                modelList.add(0, createNewChatModel);
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * 多选转发
     */
    private void showMultiForwardMessageDialog() {
        // Shows the picked targets in one dialog and, on confirm, schedules forwards to each of
        // them on the background handler. The toast and finish follow immediately, so the forwards
        // run after the activity has closed.
        ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
        forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);

        forwardMessageDialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
        List<String> ids = new ArrayList<>();
        ids.add(IMTask.IMLibApi.getCurrentUserId());
        ids.addAll(selectedContactInfoList.keySet());

        List<SelectedContactInfo> selectedContactList = new ArrayList<>();
        // A snapshot of the map's values, so the dialog and the send loop work on a fixed list
        // even if the map changes later.
        selectedContactList.addAll(selectedContactInfoList.values());

        forwardMessageDialog.setSelectedContactInfoList(selectedContactList);

        forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // Scales each target's start time. In single-message mode both increments run, so
                // delay rises by two per target and targets go out at 0, 600 and 1200 ms. In list
                // mode it rises by one, and target k starts at k * size * 300 ms.
                int delay = 0;
                for (SelectedContactInfo selectedContactInfo : selectedContactList) {
                    String id;
                    Conversation.ConversationType conversationType;
                    // Entries added by row taps are ForwardContactInfo. Entries merged from the
                    // pickers are plain SelectedContactInfo; both carry id and conversation type.
                    if (selectedContactInfo instanceof ForwardContactInfo) {
                        ForwardContactInfo forwardContactInfo = (ForwardContactInfo) selectedContactInfo;
                        conversationType = forwardContactInfo.getConversationType();
                        id = forwardContactInfo.getId();
                    } else {
                        conversationType = selectedContactInfo.getConversationType();
                        id = selectedContactInfo.getId();
                    }
                    if (isSingleForward) {
                        String finalId = id;
                        Conversation.ConversationType finalConversationType = conversationType;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(finalId, finalConversationType, forwardMessage);
                            }
                        }, delay * TIME_DELAY);
                        delay++;
                    } else {
                        String finalId1 = id;
                        Conversation.ConversationType finalConversationType1 = conversationType;
                        // With three messages and two targets, target 0 starts at 0 ms and target
                        // 1 at 900 ms. The inner posts add 0, 300 and 600 ms, so target 0 sends at
                        // 0/300/600 and target 1 at 900/1200/1500 with no overlap.
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (combineIndex == 0) {
                                    for (int i = 0; i < forwardMessages.size(); i++) {
                                        int finalI = i;
                                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startForwardMessage(finalId1, finalConversationType1, forwardMessages.get(finalI));
                                            }
                                        }, i * TIME_DELAY);
                                    }
                                } else {
                                    // 合并转发
                                    ForwardManager.getInstance().forwardMessages(combineIndex, finalId1, finalConversationType1, forwardMessages);
                                }
                            }
                        }, delay * forwardMessages.size() * TIME_DELAY);
                    }
                    delay++;

                }
                Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_LONG).show();
                finishWithForwardSuccess(selectedContactList);
                // After setting the result and finishing, it also reopens the meeting screen
                // unless the activity was opened from the participant list.
                if (!isFromParticipant) {
                    StartMeetingActivityGrid.startActivity(ForwardActivity.this, null);
                }
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        forwardMessageDialog.show();
    }

    /**
     * System back closes the activity as usual and then reopens the meeting screen unless it was
     * opened from the participant list.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!isFromParticipant) {
            StartMeetingActivityGrid.startActivity(ForwardActivity.this, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Dispatches on resultCode first and only then on requestCode. The non-standard result
        // codes that sub-screens return decide which branch runs.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case IntentRequestCode.REMOVE_ITEMS:
                        // Each id removed on the detail screen is dropped from the id set and the
                        // map, and every row with that id in selectedItems is unchecked. Ids not
                        // currently selected are ignored.
                        List<String> removedList = intent.getStringArrayListExtra(CommonConstant.ContactConst.REMOVED);
                        for (String id : removedList) {
                            if (selectedContactInfoList.keySet().contains(id)) {
                                selectedItemIds.remove(id);
                                selectedContactInfoList.remove(id);
                                setSelectedContactViewProperty();
                                for (ForwardAdapter.ListItemModel model : selectedItems) {
                                    if (model.getId().equals(id)) {
                                        ((ForwardAdapter.RecentContactModel) model).setChecked(false);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            // The contact/group picker returns code 80. Picked staff ids are stored as PRIVATE
            // entries and group ids as GROUP entries, keyed by id, so ids already selected are
            // replaced rather than duplicated.
            case 80:
                switch (requestCode) {
                    case IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY:
                        ArrayList<String> selectedStaffIds = intent.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK);
                        ArrayList<String> selectedGroupIds = intent.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK);
                        // An absent group list becomes empty so the contains check in the row loop
                        // below can run. A missing staff list is checked for null there instead.
                        if (selectedGroupIds == null) {
                            selectedGroupIds = new ArrayList<>();
                        }

                        if (selectedStaffIds != null) {
                            for (String id : selectedStaffIds) {
                                SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
                                selectedContactInfo.setId(id);
                                selectedContactInfo.setConversationType(Conversation.ConversationType.PRIVATE);
                                selectedContactInfoList.put(id, selectedContactInfo);
                            }
                        }

                        if (selectedGroupIds != null) {
                            for (String id : selectedGroupIds) {
                                SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
                                selectedContactInfo.setId(id);
                                selectedContactInfo.setConversationType(Conversation.ConversationType.GROUP);
                                selectedContactInfoList.put(id, selectedContactInfo);
                            }
                        }

                        // Rebuilds row state from the picker result. Picked rows are checked and
                        // their map entries replaced by ForwardContactInfo snapshots with display
                        // data. Unpicked rows are unchecked and removed from the map. For example,
                        // with picked staff [a, b] and rows for a and c: a gets a full entry, b
                        // keeps its bare entry, and c is removed.
                        for (ForwardAdapter.ListItemModel model : adapter.getModelList()) {

                            if (model instanceof ForwardAdapter.RecentContactModel) {
                                if ((selectedStaffIds != null && selectedStaffIds.contains(model.getId())) || selectedGroupIds.contains(model.getId())) {
                                    ((ForwardAdapter.RecentContactModel) model).setChecked(true);
                                    if (selectedItemIds != null) {
                                        selectedItemIds.add(((ForwardAdapter.RecentContactModel) model).getId());
                                    }

                                    ForwardContactInfo forwardContactInfo = new ForwardContactInfo();
                                    forwardContactInfo.setId(((ForwardAdapter.RecentContactModel) model).getId());
                                    forwardContactInfo.setPortraitUrl(((ForwardAdapter.RecentContactModel) model).getPortraitUri());
                                    forwardContactInfo.setName(((ForwardAdapter.RecentContactModel) model).getName());
                                    forwardContactInfo.setConversationType(((ForwardAdapter.RecentContactModel) model).getConversationType());
                                    forwardContactInfo.setDefaultIcon(((ForwardAdapter.RecentContactModel) model).getDefaultIcon());
                                    forwardContactInfo.setGroupType(((ForwardAdapter.RecentContactModel) model).getGroupType());
                                    if (selectedContactInfoList != null) {
                                        selectedContactInfoList.put(((ForwardAdapter.RecentContactModel) model).getId(), forwardContactInfo);
                                    }
                                } else {
                                    ((ForwardAdapter.RecentContactModel) model).setChecked(false);
                                    if (selectedItemIds != null) {
                                        selectedItemIds.remove(((ForwardAdapter.RecentContactModel) model).getId());
                                    }
                                    if (selectedContactInfoList != null) {
                                        selectedContactInfoList.remove(((ForwardAdapter.RecentContactModel) model).getId());
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;

            // This result code means the forward was finished elsewhere. The activity closes
            // reporting every target currently in the selection.
            case IntentRequestCode.FORWARD_SUCCESS_RETURN:
                finishWithForwardSuccess();
                break;

            // Finishing with RESULT_OK here, rather than 82, tells the caller that the forward went
            // through a new group chat.
            case IntentRequestCode.FORWARD_RECALL_BACK:  // 转发选择新群聊
                setResult(RESULT_OK);
                finish();
                break;

            // Any other result code goes to the base class unchanged, including RESULT_OK with an
            // unhandled request code.
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Runs on every return to the foreground, for example after a sub-picker. It re-derives each
     * row's checkmark from the map and refreshes the summary bar, so the map is the source of
     * truth for what appears checked.
     */
    @Override
    protected void resumeApp() {
        super.resumeApp();
        for (ForwardAdapter.ListItemModel listItemModel : adapter.getModelList()) {
            if (listItemModel instanceof ForwardAdapter.RecentContactModel) {
                ForwardAdapter.RecentContactModel contactModel = (ForwardAdapter.RecentContactModel) listItemModel;
                if (selectedContactInfoList.keySet().contains(listItemModel.getId())) {
                    contactModel.setChecked(true);
                } else {
                    contactModel.setChecked(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
        setSelectedContactViewProperty();
    }

    /**
     * Unregisters the cache observer and the event bus so no callbacks reach a destroyed activity.
     * It then quits the background looper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
        EventBus.getDefault().unregister(this);
        if (handlerThread != null) {
            workHandler.removeCallbacks(searchKeyRunnable);
            workHandler.removeCallbacks(onSearchRobotSuccessRunnable);
            workHandler.removeCallbacks(onSearchGroupSuccessRunnable);
            workHandler.removeCallbacks(onSearchStaffSuccessRunnable);
            handlerThread.quit();
            handlerThread = null;
        }
        if (workHandler != null) {
            workHandler = null;
        }
    }

    private Runnable searchKeyRunnable;

    private Runnable onSearchStaffSuccessRunnable;

    private Runnable onSearchGroupSuccessRunnable;

    private Runnable onSearchRobotSuccessRunnable;

    @Override
    public void onUserUpdate(UserInfo user) {

    }

    /**
     * Cache updates for a staff member redraw every row with that id. notifyItemChanged is posted
     * to the UI thread because the callback's thread is not assumed, and the position is captured
     * when the update arrives.
     */
    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {
        List<ForwardAdapter.ListItemModel> modelList = adapter.getModelList();
        for (int i = 0; i < modelList.size(); i++) {
            ForwardAdapter.ListItemModel model = modelList.get(i);
            if (TextUtils.equals(staffInfo.getUserId(), model.getId())) {
                int finalI = i;
                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(finalI);
                    }
                });
            }
        }
    }

    @Override
    public void onGroupUpdate(Group group) {

    }

    /**
     * Same as onStaffUpdate, but it matches group ids so renamed or re-iconed groups redraw.
     */
    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        List<ForwardAdapter.ListItemModel> modelList = adapter.getModelList();
        for (int i = 0; i < modelList.size(); i++) {
            ForwardAdapter.ListItemModel model = modelList.get(i);
            if (TextUtils.equals(groupInfo.getId(), model.getId())) {
                int finalI = i;
                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(finalI);
                    }
                });
            }
        }
    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo memberInfo) {

    }


    /**
     * Reports every current selection as the forward targets. A null map gives an empty result
     * list.
     */
    private void finishWithForwardSuccess() {
        List<SelectedContactInfo> selectedList = selectedContactInfoList != null
                ? new ArrayList<>(selectedContactInfoList.values())
                : null;
        finishWithForwardSuccess(selectedList);
    }

    /**
     * Wraps one target into a one-item list so single-target paths share the list-based result
     * format.
     */
    private void finishWithForwardSuccess(String id, Conversation.ConversationType type) {
        SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
        selectedContactInfo.setId(id);
        selectedContactInfo.setConversationType(type);
        List<SelectedContactInfo> selectedList = new ArrayList<>();
        selectedList.add(selectedContactInfo);
        finishWithForwardSuccess(selectedList);
    }

    /**
     * Builds one Bundle per target with its id and conversation type as an int. Entries that are
     * null or have an empty id are skipped, and a missing type is reported as PRIVATE. The
     * activity finishes with result code FORWARD_SUCCESS and the list, which is empty when nothing
     * qualified.
     */
    private void finishWithForwardSuccess(List<SelectedContactInfo> selectedList) {
        Intent result = new Intent();
        ArrayList<Bundle> list = new ArrayList<>();
        if (selectedList != null) {
            for (SelectedContactInfo selectedContactInfo : selectedList) {
                if (selectedContactInfo == null || TextUtils.isEmpty(selectedContactInfo.getId())) {
                    continue;
                }
                Bundle bundle = new Bundle();
                bundle.putString(CommonConstant.ForwardConst.FORWARD_TARGET_ID, selectedContactInfo.getId());
                bundle.putInt(CommonConstant.ForwardConst.FORWARD_CONVERSATION_TYPE,
                        selectedContactInfo.getConversationType() != null
                                ? selectedContactInfo.getConversationType().getValue()
                                : Conversation.ConversationType.PRIVATE.getValue());
                list.add(bundle);
            }
        }
        result.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_RESULT_TARGETS, list);
        setResult(IntentRequestCode.FORWARD_SUCCESS, result);
        finish();
    }

    /**
     * Sends exactly one message, wrapped in a one-item list with 0 as the first argument. The
     * combined paths pass a non-zero value there with the whole list.
     */
    private void startForwardMessage(String targetId, Conversation.ConversationType conversationType, Message message) {
        List<Message> messageList = new ArrayList<>();
        messageList.add(message);
        // 单体转发
        ForwardManager.getInstance().forwardMessages(0, targetId, conversationType, messageList);
    }

    /**
     * Enables the two summary buttons only when at least one entry reports isCheckable, and
     * colours them blue or hint grey to match. The count text set in between counts every entry,
     * checkable or not.
     */
    protected void setSelectedContactViewProperty() {
        int selectedContactCount = 0;
        for (SelectedContactInfo selectedContactInfo : selectedContactInfoList.values()) {
            if (selectedContactInfo.isCheckable()) {
                selectedContactCount++;
            }
        }

        selectedShowTextView.setClickable(selectedContactCount > 0);
        selectedShowTextView.setTextColor(selectedContactCount > 0 ? getResources().getColor(R.color.rce_change_text_blue) : getResources().getColor(R.color.rce_change_text_hint));

        setSelectedShowText();

        selectedConfirmTextView.setClickable(selectedContactCount > 0);
        selectedConfirmTextView.setTextColor(selectedContactCount > 0 ? getResources().getColor(R.color.rce_change_text_blue) : getResources().getColor(R.color.rce_change_text_hint));
    }

    /**
     * Splits entries into groups and everything else; an entry with no conversation type counts as
     * a contact. With 2 contacts and no groups, the text is the contacts string with 2. With no
     * contacts and 3 groups, it is the group-only plural. With both, the two strings are joined.
     */
    private void setSelectedShowText() {
        if (selectedContactInfoList != null && selectedShowTextView != null) {
            int groupCount = 0;
            int contactCount = 0;
            for (SelectedContactInfo selectedContactInfo : selectedContactInfoList.values()) {
                if (selectedContactInfo.getConversationType() != null
                        && selectedContactInfo.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                    groupCount++;
                } else {
                    contactCount++;
                }
            }
            if (groupCount == 0) {
                selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, contactCount));
            } else if (contactCount == 0) {
                String groupStr = getResources().getQuantityString(R.plurals.rce_selected_only_group, groupCount, groupCount);
                selectedShowTextView.setText(groupStr);
            } else {
                String contactStr = getString(R.string.rce_selected_contacts_count, contactCount);
                String groupStr = getResources().getQuantityString(R.plurals.rce_selected_groups_count, groupCount, groupCount);
                selectedShowTextView.setText(contactStr + groupStr);
            }
        }
    }


    /**
     * Handles a recall pushed on the main thread. The activity reacts only when the recalled id
     * matches the single forwardMessage or, if that is null, any message in forwardMessages. In
     * either mode it shows the recalled toast and closes. List mode first sets RESULT_OK for the
     * caller.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RemoteMessageRecallEvent recallEvent) {
        int messageId = recallEvent.getMessageId();

        // 撤回的消息是待转发的消息则收起转发列表
        if (forwardMessage != null) {
            // When a single message is set, only its id is compared; forwardMessages is not
            // searched in that case.
            if (forwardMessage.getMessageId() != messageId) {
                return;
            }
        } else {
            if (forwardMessages == null) {
                return;
            } else {
                boolean isHasMessage = false;
                for (Message msg : forwardMessages) {
                    if (msg.getMessageId() == messageId) {
                        isHasMessage = true;
                        break;
                    }
                }

                if (isHasMessage == false) {
                    return;
                }
            }
        }

        if (isSingleForward) {
            ToastUtil.showToast(getString(R.string.rce_forwarded_message_recalled));
            finish();
        } else {
            setResult(RESULT_OK);
            ToastUtil.showToast(getString(R.string.rce_forwarded_message_recalled));
            finish();
        }
    }

    private class ConversationModel {
        private String targetId;
        private Conversation.ConversationType conversationType;
        private String name;
        private String portraitUrl;
        private Conversation conversation;
        private int sex;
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

    /**
     * 单个转发操作
     */
    private void showSingleForwardDialog(SelectedContactInfo contactInfo) {
        // Confirm dialog for exactly one target taken from the selection map. Single-message mode
        // forwards at once, reopens the meeting screen unless opened from the participant list,
        // and finishes without a toast. List mode forwards message by message or as one combined
        // call and shows the success toast before finishing.
        ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
        forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
        forwardMessageDialog.setName(contactInfo.getName());
        forwardMessageDialog.setPortraitUri(contactInfo.getPortraitUrl());
        forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        forwardMessageDialog.setDefaultPortraitIcon(contactInfo.getDefaultIcon());
        forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                String targetId = contactInfo.getId();
                Conversation.ConversationType conversationType = contactInfo.getConversationType();
                if (isSingleForward) {
                    startForwardMessage(targetId, conversationType, forwardMessage);
                    if (!isFromParticipant) {
                        StartMeetingActivityGrid.startActivity(ForwardActivity.this, null);
                    }
                    finishWithForwardSuccess(targetId, conversationType);
                } else {
                    // 0 means one-by-one sending at 0, 300, 600 ms and so on. Any other value
                    // sends one combined forward with 1 as the first argument.
                    if (combineIndex == 0) {
                        for (int i = 0; i < forwardMessages.size(); i++) {
                            int finalI = i;
                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startForwardMessage(targetId, conversationType, forwardMessages.get(finalI));
                                }
                            }, TIME_DELAY * i);
                        }
                    } else {
                        ForwardManager.getInstance().forwardMessages(1, targetId, conversationType, forwardMessages);
                    }
                    Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                    finishWithForwardSuccess(targetId, conversationType);
                }
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        forwardMessageDialog.show();
    }

    /**
     * Slide-back closes the activity. When not opened from the participant list, it first reopens
     * the meeting screen; otherwise it closes with the right-side slide animation. Either way it
     * returns the base class's answer.
     */
    @Override
    protected boolean onActivitySlideBack() {
        if (!isFromParticipant) {
            StartMeetingActivityGrid.startActivity(ForwardActivity.this, null);
            finish();
        } else {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
        return super.onActivitySlideBack();
    }
}
