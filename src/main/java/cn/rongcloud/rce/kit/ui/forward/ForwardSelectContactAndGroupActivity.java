/*
 * Lets the user pick the chats that one or several messages are forwarded to. It builds on the
 * picker base activity. It reads the forwarding setup from the launching intent and marks any
 * preselected contacts and groups in the shared PickManager. Whenever the count view refreshes, it
 * rebuilds selectedInfos from PickManager's checked ids. Confirming with one selection, or tapping
 * a result in single-pick search, opens a confirm dialog for that target. Otherwise it creates a
 * new group with a composed avatar and forwards there, or forwards to each selected chat in turn,
 * through ForwardManager. A sticky event carries the messages while the screen is open, and a
 * recall event or back navigation closes it.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.searchx.BaseSearchCenterFragment;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.select.search.SearchAndMultiPickConversationFragment;
import cn.rongcloud.select.search.SearchAndSinglePickConversationFragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.immersionbar.ImmersionBar;

import io.rong.imkit.feature.forward.ForwardManager;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForwardSelectContactAndGroupActivity extends BasePickActivity {
    private static final String TAG = ForwardSelectContactAndGroupActivity.class.getSimpleName();

    private static final int TIME_DELAY = 300;
    /**
     * Maximum length of the generated default group name; a single name longer than this is
     * skipped entirely by generateDefaultGroupName.
     */
    private static final int GROUP_NAME_MAX_CHARACTER_COUNT = 16;
    /**
     * Fixed count shown in the over-limit toast of onPickStaffOverMaxLimit.
     */
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;
    /**
     * When true, confirming several targets creates a new group from them and forwards into it,
     * instead of forwarding to each target.
     */
    private boolean isCreateGroup;
    private boolean isAddNewContactToGroup;
    /**
     * True forwards only forwardMessage, false forwards the whole forwardMessages list; the intent
     * default is true.
     */
    private boolean isSingleForward;
    /**
     * Chooses the multi-pick or single-pick search fragment and whether the summary bar is shown.
     */
    private boolean isMultiSelect;
    private ForwardMessageDialog singleForwardMessageDialog;
    private ForwardMessageDialog multiForwardMessageDialog;
    private String sendContactMsgUserName;
    private Message forwardMessage;
    /**
     * Passed unchanged as the first argument of every ForwardManager.forwardMessages call;
     * defaults to 0 when the intent lacks it.
     */
    private int combineIndex;
    private ArrayList<Message> forwardMessages = new ArrayList<>();
    /**
     * Current selection used by the confirm and summary actions; seeded from the intent, then
     * cleared and refilled asynchronously by updateSelectContact.
     */
    private ArrayList<SelectedContactInfo> selectedInfos;
    /**
     * Ids of selectedInfos, filled in the same callbacks and cleared at the same time.
     */
    private ArrayList<String> selectedInfoId = new ArrayList<>();
    /**
     * Generation counter for updateSelectContact; lookups started by an older refresh compare
     * against it and drop their results.
     */
    private int selectRefreshSeq;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The base class sets up the layout here, so the action bar lookup and summaryLinearLayout
        // use in initialize must come after this call.
        super.createApp(savedInstanceState);
        if (findViewById(R.id.actionbar) != null) {
            initStatusBarStyle(findViewById(R.id.actionbar));
        }
        // Rewrites the intent's "limit" extra before initialize runs; EventBus registration comes
        // last, so recall events are handled only after setup is complete.
        reCalculateLimit();
        initialize();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initStatusBarStyle(View statusBarView) {
        ImmersionBar.with(this)
                .statusBarColor(cn.rongcloud.contact.R.color.color_transparent1)
                .navigationBarColor(cn.rongcloud.contact.R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(statusBarView).init();
    }

    /**
     * Lowers the pick limit by the number of preselected non-private conversations. Example: limit
     * 10 with two private and three group entries preselected gives 10 - 3 = 7. A missing limit
     * extra counts as 0, so the result is minus the offset.
     */
    private void reCalculateLimit() {
        Intent intent = getIntent();
        int limit = intent.getIntExtra("limit", 0);
        int offSet = 0;
        selectedInfos = new ArrayList<>();
        // Keeps the empty list when the extra is absent, so the loop below always has a list to
        // walk.
        if (intent.getParcelableArrayListExtra("selectedContacts") != null) {
            selectedInfos = intent.getParcelableArrayListExtra("selectedContacts");
        }
        if (selectedInfos != null) {
            for (SelectedContactInfo info : selectedInfos) {
                if (info.getConversationType() != Conversation.ConversationType.PRIVATE) {
                    offSet++;
                }
            }
        }
        intent.putExtra("limit", limit - offSet);
    }

    private void initialize() {
        // The confirm button starts hidden; the base class decides when to show it.
        showOrHideConfirmButton(View.INVISIBLE);
        // Reset here and refilled from the intent below, so the list reCalculateLimit read is not
        // reused.
        selectedInfos = new ArrayList<>();


        Intent intent = getIntent();
        if (intent != null) {
            isCreateGroup = intent.getBooleanExtra(CommonConstant.ForwardConst.CREATE_NEW_CHAT, false);
            isAddNewContactToGroup = intent.getBooleanExtra(CommonConstant.ForwardConst.ADD_NEW_CONTACT_TO_GROUP, false);
            isSingleForward = intent.getBooleanExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, true);
            isMultiSelect = intent.getBooleanExtra(CommonConstant.ForwardConst.IS_MULTI_SELECT, false);
            forwardMessage = intent.getParcelableExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE);
            combineIndex = intent.getIntExtra(CommonConstant.ForwardConst.COMBINE_INDEX, 0);
            // getParcelableArrayListExtra returns null when the extra is absent, replacing the
            // empty list the field started with.
            forwardMessages = intent.getParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST);

            if (intent.getParcelableArrayListExtra("selectedContacts") != null) {
                selectedInfos = intent.getParcelableArrayListExtra("selectedContacts");
            }

            // Posted sticky so subscribers that register later, such as the pick fragments, still
            // receive the messages; onDestroy removes it.
            EventBus.getDefault().postSticky(new RouterEvent.ForwardMessageEvent(forwardMessages, forwardMessage));
        }
        StaffInfo user = CacheTask.getInstance().getMyStaffInfo();
        if (user != null) {
            sendContactMsgUserName = user.getName();
        }
        // Walks a copy so marking items in PickManager stays independent of changes to
        // selectedInfos, which updateSelectContact clears and refills.
        ArrayList<SelectedContactInfo> cloned = new ArrayList<>(selectedInfos);

        // Only PRIVATE and GROUP entries are marked; other conversation types stay unchecked.
        for (SelectedContactInfo info : cloned) {
            if (info.getConversationType() == Conversation.ConversationType.PRIVATE) {
                PickManager.getInstance().checkStaff(info.getId(), true);
            } else if (info.getConversationType() == Conversation.ConversationType.GROUP) {
                PickManager.getInstance().checkGroup(info.getId(), true);
            }
        }
        if (isMultiSelect) {
            summaryLinearLayout.setVisibility(View.VISIBLE);
        } else {
            summaryLinearLayout.setVisibility(View.GONE);
        }
        addSearchFragment();
    }

    @Override
    protected BaseSearchCenterFragment onResolveSearchFragment() {
        // Reads the flag straight from the intent instead of relying on initialize having set the
        // field already.
        isMultiSelect = getIntent().getBooleanExtra(CommonConstant.ForwardConst.IS_MULTI_SELECT, false);
        if (isMultiSelect) {
            // Search excludes the current user's own id in both modes.
            return SearchAndMultiPickConversationFragment.newInstance(new String[]{CacheManager.getInstance().getUserId()});
        } else {
            SearchAndSinglePickConversationFragment searchFragment = SearchAndSinglePickConversationFragment.newInstance(new String[]{CacheManager.getInstance().getUserId()});
            searchFragment.setOnStaffItemClickListener(new OnStaffItemClickListener() {
                @Override
                public void onStaffItemClick(String userId, String userName) {
                    SelectedContactInfo info = new SelectedContactInfo();
                    // 文件助手
                    if (TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), userId)) {
                        info.setId(userId);
                        info.setConversationType(Conversation.ConversationType.PRIVATE);
                        info.setName(userName);
                        info.setDefaultIcon(R.drawable.qf_ic_file_transfer);
                        showSingleForwardDialog(info);
                        return;
                    }
                    // A user missing from the staff cache produces no dialog, so the click has no
                    // effect.
                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(userId);
                    if (staffInfo != null) {
                        info.setId(staffInfo.getUserId());
                        info.setConversationType(Conversation.ConversationType.PRIVATE);
                        info.setName(staffInfo.getName());
                        info.setPortraitUrl(staffInfo.getPortraitUrl());
                        info.setDefaultIcon(R.drawable.comm_default_portrait);
                        showSingleForwardDialog(info);
                    }
                }

                @Override
                public void onGroupItemClick(String groupId, String groupName) {
                    // As with staff, a group missing from the cache is ignored.
                    GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(groupId);
                    if (groupInfo != null) {
                        SelectedContactInfo info = new SelectedContactInfo();
                        info.setId(groupInfo.getId());
                        info.setConversationType(Conversation.ConversationType.GROUP);
                        info.setName(groupInfo.getName());
                        info.setPortraitUrl(groupInfo.getPortraitUrl());
                        info.setDefaultIcon(R.drawable.comm_default_group_portrait);
                        showSingleForwardDialog(info);
                    }
                }
            });
            return searchFragment;
        }
    }

    @Override
    protected void onClickConfirmButton(List<String> selectedIdList) {
        // 如果选择的通讯录数目有且仅有1个，则显示单条转发
        if (selectedInfos.size() == 1) {
            showSingleForwardDialog(selectedInfos.get(0));
        } else {
            showMultiForwardMessageDialog();
        }
    }

    private void showMultiForwardMessageDialog() {
        // Creating a group needs the current user's staff info for its name and avatar; without it
        // a waiting toast is shown and nothing happens.
        if (isCreateGroup) { // 创建新会话
            // 创建msg和头像
            List<String> selectedIds = new ArrayList<>();
            List<UserInfo> userInfos = new ArrayList<>();

            // The current user is put first, so they are a member of the new group and part of the
            // id list hashed below.
            selectedIds.add(IMTask.IMLibApi.getCurrentUserId());
            StaffInfo user = CacheTask.getInstance().getMyStaffInfo();
            if (user == null) {
                Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
                return;
            }
            String extra = user.getExtra();
            // Stays -1 when extra is empty or cannot be parsed; parse failures are only logged and
            // the avatar is still generated.
            int sex = -1;
            if (!TextUtils.isEmpty(extra)) {
                try {
                    StaffExtraInfo staffExtraInfo = new Gson().fromJson(extra, StaffExtraInfo.class);
                    sex = staffExtraInfo.sex;
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e1) {
                    SLog.e("Teams-Log", TAG, e1.getMessage());
                }
            }

            // The avatar tiles start with the current user, followed by each selected contact in
            // selection order.
            userInfos.add(new UserInfo(IMTask.IMKitApi.getCurrentUserId(), user.getName(), Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(user.getName(), IMTask.IMKitApi.getCurrentUserId(), sex))));

            for (SelectedContactInfo info : selectedInfos) {
                selectedIds.add(info.getId());
                userInfos.add(new UserInfo(info.getId(), info.getName(), Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(info.getName(), info.getId(), sex))));
            }
            final List<SelectedContactInfo> selectedContactList = new ArrayList<>();
            selectedContactList.addAll(selectedInfos);
            // Hash of the member ids, used as the key for the assembled avatar.
            final String groupMD5 = Utils.shortMD5(selectedIds);
            final String groupName = generateDefaultGroupName(selectedContactList);
            // Avatar size in pixels from a dimension resource, truncated to int.
            final float d = getResources().getDimension(R.dimen.rce_dimen_size_75);
            PortraitUtils.getInstance().assembleAvatar(groupMD5, (int) d, userInfos, new PortraitUtils.CreatePortraitCallback() {
                @Override
                public void onCreated(Bitmap bitmap, File file) {
                    // A fresh dialog is built on every avatar callback, so it never reuses an
                    // earlier group name or bitmap.
                    multiForwardMessageDialog = null;
                    if (multiForwardMessageDialog == null) {
                        multiForwardMessageDialog = new ForwardMessageDialog(ForwardSelectContactAndGroupActivity.this);
                        multiForwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
                        multiForwardMessageDialog.setName(groupName);
                        multiForwardMessageDialog.setBitmap(bitmap);
                        multiForwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                        multiForwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {

                                // 创建群
                                GroupTask.getInstance().createGroup(groupName, null, selectedIds, new SimpleResultCallback<String>() {
                                    @Override
                                    public void onSuccessOnUiThread(String result) {
                                        if (isSingleForward) {
                                            List<Message> messages = new ArrayList<>();
                                            messages.add(forwardMessage);
                                            ForwardManager.getInstance().forwardMessages(combineIndex, result, Conversation.ConversationType.GROUP, messages);
                                        } else {
                                            ForwardManager.getInstance().forwardMessages(combineIndex, result, Conversation.ConversationType.GROUP, forwardMessages);
                                        }

                                        Toast.makeText(ForwardSelectContactAndGroupActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                                        // Finishes right after forwarding; the group info refresh
                                        // below still posts GroupInfoUpdateEvent when it returns.
                                        setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                                        finish();

                                        GroupTask.getInstance().getGroupInfoById(result, true, true, new SimpleResultCallback<GroupInfo>() {
                                            @Override
                                            public void onSuccessOnUiThread(GroupInfo info) {
                                                // 更新群聊列表
                                                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(info, info.getMembers()));
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        });
                    }
                    // The avatar callback is asynchronous, so the dialog is shown only if the
                    // activity is not already finishing.
                    if (!isFinishing()) {
                        multiForwardMessageDialog.show();
                    }
                }

                @Override
                public void onError() {
                    // On avatar failure only a log entry is written; no dialog appears and nothing
                    // is forwarded.
                    SLog.e("Teams-Log", TAG, "createPortrait error");
                }
            });
        } else {
            // 逐个转发给所选会话
            ForwardMessageDialog multiForwardMessageDialog = new ForwardMessageDialog(ForwardSelectContactAndGroupActivity.this);
            multiForwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
            multiForwardMessageDialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
            List<String> selectedIds = new ArrayList<>();
            selectedIds.add(IMTask.IMLibApi.getCurrentUserId());
            for (SelectedContactInfo info : selectedInfos) {
                selectedIds.add(info.getId());
            }
            // Snapshot of the selection, so later refreshes of selectedInfos do not change the
            // list shown or forwarded.
            final List<SelectedContactInfo> selectedContactList = new ArrayList<>();
            selectedContactList.addAll(selectedInfos);
            multiForwardMessageDialog.setSelectedContactInfoList(selectedContactList);
            multiForwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    for (SelectedContactInfo info : selectedContactList) {
                        Conversation.ConversationType conversationType;
                        String sendId;
                        // For a ForwardContactInfo the type and id come from that subtype's
                        // accessors; otherwise from the base getters.
                        if (info instanceof ForwardContactInfo) {
                            ForwardContactInfo forwardContactInfo = (ForwardContactInfo) info;
                            conversationType = forwardContactInfo.getConversationType();
                            sendId = forwardContactInfo.getId();
                        } else {
                            conversationType = info.getConversationType();
                            sendId = info.getId();
                        }
                        // Each target receives the same messages, one forwardMessages call per
                        // target.
                        if (isSingleForward) {
                            List<Message> messages = new ArrayList<>();
                            messages.add(forwardMessage);
                            ForwardManager.getInstance().forwardMessages(combineIndex, sendId, conversationType, messages);
                        } else {
                            ForwardManager.getInstance().forwardMessages(combineIndex, sendId, conversationType, forwardMessages);
                        }
                    }
                    Toast.makeText(ForwardSelectContactAndGroupActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_LONG).show();
                    setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                    finish();
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            multiForwardMessageDialog.show();
        }
    }

    /**
     * Joins names with 、 while staying within GROUP_NAME_MAX_CHARACTER_COUNT; empty names and
     * names over the cap are skipped. Example: Alice, Bob, Christopher gives "Alice、" (6), then
     * 6+3 ≤ 16 gives "Alice、Bob、" (10), then 10+11 > 16 stops; stripping the trailing 、 gives
     * "Alice、Bob". The result never exceeds 16 characters.
     */
    private String generateDefaultGroupName(List<SelectedContactInfo> contactInfos) {
        String groupName = "";
        // An empty or null list shows a waiting toast and yields an empty name.
        if (contactInfos == null || contactInfos.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
            return groupName;
        }
        for (SelectedContactInfo info : contactInfos) {
            // 名字过长的跳过
            if (!TextUtils.isEmpty(info.getName()) && info.getName().length() <= GROUP_NAME_MAX_CHARACTER_COUNT) {
                if (groupName.length() + info.getName().length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                    break;
                }
                groupName += info.getName() + "、";
                if (groupName.length() >= GROUP_NAME_MAX_CHARACTER_COUNT) {
                    break;
                }
            }
        }
        // Every appended name carries a trailing 、, so a non-empty result always ends with one
        // before this strip.
        if (groupName.endsWith("、")) {
            return groupName.substring(0, groupName.length() - 1);
        }
        return groupName;
    }

    /**
     * Builds a new confirm dialog for one target on every call; confirming forwards to info's id
     * and conversation type, sets FORWARD_SUCCESS_RETURN and finishes.
     */
    private void showSingleForwardDialog(final SelectedContactInfo info) {
        singleForwardMessageDialog = new ForwardMessageDialog(this);
        singleForwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
        singleForwardMessageDialog.setName(info.getName());
        singleForwardMessageDialog.setPortraitUri(info.getPortraitUrl());
        singleForwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        // The default icon is set alongside the portrait URL; single-pick search sets a robot,
        // staff or group icon.
        singleForwardMessageDialog.setDefaultPortraitIcon(info.getDefaultIcon());
        singleForwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                if (isSingleForward) {
                    List<Message> messages = new ArrayList<>();
                    messages.add(forwardMessage);
                    ForwardManager.getInstance().forwardMessages(combineIndex, info.getId(), info.getConversationType(), messages);
                } else {
                    ForwardManager.getInstance().forwardMessages(combineIndex, info.getId(), info.getConversationType(), forwardMessages);
                }
                Toast.makeText(ForwardSelectContactAndGroupActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });

        // Skips showing the dialog if the activity is already closing.
        if (!isFinishing()) {
            singleForwardMessageDialog.show();
        }
    }

    @Override
    protected void onPickSummaryViewClick() {
        // Hands a copy of the selection to the detail screen, which reports removed ids back under
        // REMOVE_ITEMS.
        final ArrayList<SelectedContactInfo> cloned = new ArrayList<>();
        cloned.addAll(selectedInfos);
        Intent intent = new Intent(this, ForwardSelectedDetailActivity.class);
        intent.putExtra(CommonConstant.ForwardConst.FROM_FORWARD_GROUP, false);
        intent.putParcelableArrayListExtra("selectedContacts", cloned);
        startActivityForResult(intent, IntentRequestCode.REMOVE_ITEMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IntentRequestCode.REMOVE_ITEMS) {
                // 更新选择的人
                ArrayList<String> removedList = data.getStringArrayListExtra(CommonConstant.ContactConst.REMOVED);
                // Drops every selected entry whose id is in the removed list, using the iterator
                // so removal is allowed during iteration.
                Iterator<SelectedContactInfo> iterator = selectedInfos.iterator();
                while (iterator.hasNext()) {
                    if (removedList.contains(iterator.next().getId())) {
                        iterator.remove();
                    }
                }
                // 更新 PickManager
                for (SelectedContactInfo info : selectedInfos) {
                    if (info.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                        PickManager.getInstance().checkStaff(info.getId(), true);
                    } else if (info.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        PickManager.getInstance().checkGroup(info.getId(), true);
                    }
                }
            }
        }
    }

    @Override
    protected void updateCountView() {
        // Picks the label from the checked counts. Example: 2 staff and 0 groups shows only the
        // contact count; 0 staff and 3 groups uses the group-only plural; 2 and 3 joins the
        // contact count and the group plural.
        super.updateCountView();
        Set<String> staffIds = PickManager.getInstance().getCheckedStaffIds();
        Set<String> groupIds = PickManager.getInstance().getCheckedGroupIds();
        int size = staffIds.size();
        int groupSize = groupIds.size();
        if (groupSize == 0) { // 没有选择群
            countTextView.setText(getString(R.string.rce_selected_contacts_count, size));
        } else if (size == 0) { // 只选择了群
            countTextView.setText(getResources().getQuantityString(R.plurals.rce_selected_only_group, groupSize, groupSize));
        } else { // 群和人都有
            countTextView.setText(getString(R.string.rce_selected_contacts_count, size) + getResources().getQuantityString(R.plurals.rce_selected_groups_count, groupSize, groupSize));
        }
        // 更新 selectedInfos
        updateSelectContact();
    }

    /**
     * Rebuilds selectedInfos from PickManager's checked ids through async lookups, so entries
     * appear in callback order and the list is briefly empty or partial. Example: refresh 3
     * starts, refresh 4 starts before 3's callbacks return; those callbacks see 3 != 4 and add
     * nothing.
     */
    private void updateSelectContact() {
        final int seq = ++selectRefreshSeq;
        selectedInfoId.clear();
        selectedInfos.clear();

        Set<String> staffIds = PickManager.getInstance().getCheckedStaffIds();
        Iterator<String> staffIdIterator = staffIds.iterator();
        while (staffIdIterator.hasNext()) {
            String id = staffIdIterator.next();
            UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    if (seq != selectRefreshSeq) {
                        return;
                    }
                    SelectedContactInfo selected = new SelectedContactInfo();
                    selected.setName(staffInfo.getName());
                    selected.setId(staffInfo.getUserId());
                    String url = staffInfo.getPortraitUrl();
                    // Staff without a portrait URL get a generated default avatar URL instead.
                    if (TextUtils.isEmpty(url)) {
                        url = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                        selected.setPortraitUrl(url);
                    } else {
                        selected.setPortraitUrl(url);
                    }
                    selected.setConversationType(Conversation.ConversationType.PRIVATE);
                    selectedInfos.add(selected);
                    selectedInfoId.add(selected.getId());
                }
            });
        }
        Set<String> groupIds = PickManager.getInstance().getCheckedGroupIds();
        Iterator<String> groupIdIterator = groupIds.iterator();
        while (groupIdIterator.hasNext()) {
            String id = groupIdIterator.next();
            GroupTask.getInstance().getGroupInfo(id, new SimpleResultCallback<GroupInfo>() {
                @Override
                public void onSuccessOnUiThread(GroupInfo groupInfo) {
                    if (seq != selectRefreshSeq) {
                        return;
                    }
                    SelectedContactInfo selected = new SelectedContactInfo();
                    selected.setName(groupInfo.getName());
                    selected.setId(groupInfo.getId());
                    selected.setPortraitUrl(groupInfo.getPortraitUrl());
                    selected.setConversationType(Conversation.ConversationType.GROUP);
                    selectedInfos.add(selected);
                    selectedInfoId.add(selected.getId());
                }
            });
        }
    }

    @Override
    public void onBackClick() {
        hideSummaryLayout();
        handleBack();
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container gets the back press first; if it consumes it, the activity
        // stays open.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean handled;
        if (fragment instanceof OnBackPressedListener) {
            handled = ((OnBackPressedListener) fragment).onBackPressed();
        } else {
            handled = false;
        }
        if (!handled) {
            hideSummaryLayout();
            handleBack();
        }
    }

    private void hideSummaryLayout() {
        if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
            summaryLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the checked staff ids and group ids to the caller with result code 80, then finishes
     * with a slide animation.
     */
    private void handleBack() {
        ArrayList<String> key = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();
        key.addAll(PickManager.getInstance().getCheckedStaffIds());
        value.addAll(PickManager.getInstance().getCheckedGroupIds());

        Intent intent = new Intent();
        intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, key);
        intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK, value);
        setResult(80, intent);
        finish();
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
    }

    @Override
    public void onPickStaffOverMaxLimit(int maxPickCount) {
        // The message is formatted with DEFAULT_MAX_FORWARD_COUNT, not with maxPickCount.
        Toast.makeText(this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected SearchAndMultiPickConversationFragment onResolvePickFragment() {
        // Ids excluded from the pick list, taken from the intent; null if the extra is absent.
        String[] robotIds = getIntent().getStringArrayExtra(CommonConstant.ForwardConst.EXCEPT_ROBOT_IDS);
        return SearchAndMultiPickConversationFragment.newInstance(robotIds);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the sticky message event posted in initialize so later subscribers do not
        // receive these messages; then unregisters.
        RouterEvent.ForwardMessageEvent stickyEvent = EventBus.getDefault().getStickyEvent(RouterEvent.ForwardMessageEvent.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RemoteMessageRecallEvent event) {
        if (isSingleForward) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        } else {
            setResult(IntentRequestCode.FORWARD_RECALL_BACK);
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
    }
}
