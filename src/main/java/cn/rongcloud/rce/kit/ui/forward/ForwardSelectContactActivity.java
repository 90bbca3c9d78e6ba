/*
 * Lets the user pick people or groups as targets and then forwards one message, or a list of
 * messages, to each target. The intent supplies the messages, the already chosen targets and mode
 * flags, and the selection lives in selectedInfos, which is kept in step with the checked staff
 * ids held by PickManager. On confirm, one target gets a simple prompt dialog, while several
 * targets get either a prompt for a new group that is created first or a prompt listing all
 * targets. Sends are spaced out on a background handler, and the activity finishes at once without
 * waiting for them. A sticky forward event is posted at start and removed on destroy, and any
 * message recall event closes the screen.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.SearchAndMultiPickContactFragment;
import cn.rongcloud.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.searchx.common.OnBackPressedListener;

import com.google.gson.Gson;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Picker screen that turns the contact multi-pick flow into a forward flow; the parent's confirm,
 * summary, count and back hooks are overridden here.
 */
public class ForwardSelectContactActivity extends ContactMultiPickActivity {

    private static final String TAG = ForwardSelectContactActivity.class.getSimpleName();
    private boolean isCreateGroup;
    private boolean isMultiSelect;
    private boolean isSingleForward;
    private ForwardMessageDialog singleForwardMessageDialog;
    private ForwardMessageDialog multiForwardMessageDialog;
    private ArrayList<Message> forwardMessages = new ArrayList<>();
    private Message forwardMessage;
    /**
     * Upper bound, in characters, for the default group name built in generateDefaultGroupName.
     */
    private static final int GROUP_NAME_MAX_CHARACTER_COUNT = 16;
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;
    /**
     * Gap in milliseconds between queued sends, so several messages or targets are sent one after
     * another rather than all at once.
     */
    private static final int TIME_DELAY = 300;
    //已选群组数
    private int groupCount = 0;
    /**
     * Current forward targets, private contacts and groups alike; the dialogs and the send loops
     * both read this list, so it must match what the user has chosen.
     */
    private ArrayList<SelectedContactInfo> selectedInfos;
    //已选的联系人和群组
    private ArrayList<String> selectedInfoId = new ArrayList<>();
    private String sendContactMsgUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the lowered "limit" extra is already in the intent when
        // the parent's setup runs.
        reCalculateLimit();
        super.onCreate(savedInstanceState);
        initialize();
        EventBus.getDefault().register(this);
    }

    private void reCalculateLimit() {
        Intent intent = getIntent();
        // The limit is reduced by the number of preselected non-private targets, so groups use up
        // slots too. For example, limit 10 with three preselected entries, two of them groups, is
        // written back as 8.
        int limit = intent.getIntExtra("limit", 0);
        selectedInfos = new ArrayList<>();
        ArrayList<SelectedContactInfo> selectedContactInfos = intent.getParcelableArrayListExtra("selectedContacts");
        if (selectedContactInfos != null) {
            selectedInfos = intent.getParcelableArrayListExtra("selectedContacts");
        }
        // This local count is used only for the limit; the groupCount field is filled separately
        // in initialize.
        int groupCount = 0;
        if (selectedInfos != null) {
            for (SelectedContactInfo selectedInfo : selectedInfos) {
                if (selectedInfo.getConversationType() != Conversation.ConversationType.PRIVATE) {
                    groupCount++;
                }
            }
        }
        intent.putExtra("limit", limit - groupCount);
    }

    private void initialize() {
        // Starts from an empty list, so when the intent has no "selectedContacts" the later loops
        // simply do nothing.
        selectedInfos = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            isCreateGroup = intent.getBooleanExtra(CommonConstant.ForwardConst.CREATE_NEW_CHAT, false);
            isSingleForward = intent.getBooleanExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, true);
            isMultiSelect = intent.getBooleanExtra(CommonConstant.ForwardConst.IS_MULTI_SELECT, false);
            forwardMessage = intent.getParcelableExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE);
            forwardMessages = intent.getParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST);
            ArrayList<SelectedContactInfo> selectedContactInfos = intent.getParcelableArrayListExtra("selectedContacts");
            if (selectedContactInfos != null) {
                selectedInfos = intent.getParcelableArrayListExtra("selectedContacts");
            }
            // Posted as sticky so a subscriber that registers later still gets the messages being
            // forwarded; onDestroy removes it again.
            EventBus.getDefault().postSticky(new RouterEvent.ForwardMessageEvent(forwardMessages, forwardMessage));
        }
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (staffInfo != null) {
            sendContactMsgUserName = staffInfo.getName();
        }
        if (selectedInfos != null) {
            for (SelectedContactInfo info : selectedInfos) {
                if (info.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    // Preselected people are marked as checked in PickManager so the picker shows
                    // them as chosen; groups are not staff and are only counted.
                    PickManager.getInstance().checkStaff(info.getId(), true);
                } else if (info.getConversationType() != Conversation.ConversationType.PRIVATE) {
                    groupCount++;
                }
            }
        }
    }

    @Override
    protected SearchAndMultiPickContactFragment onResolveSearchFragment() {
        return new SearchAndMultiPickContactFragment();
    }

    @Override
    protected void onClickConfirmButton(List<String> checkedStaffIds) {
        // The checkedStaffIds argument is not used; the decision comes from selectedInfos. Exactly
        // one target opens the simple dialog, and any other size, zero included, goes to the
        // multi-target dialog.
        if (selectedInfos.size() == 1) {
            showSingleForwardDialog(selectedInfos.get(0));
        } else {
            showMultiForwardMessageDialog();
        }
    }

    private void showMultiForwardMessageDialog() {
        if (isCreateGroup) {
            final List<String> selectedIds = new ArrayList<>();
            int sex = -1;
            final List<UserInfo> userInfos = new ArrayList<>();
            // The current user is always the first member id, so the new group contains the sender
            // plus every selected target.
            selectedIds.add(IMTask.IMLibApi.getCurrentUserId());
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            // Without the current user's staff info no name or avatar can be built, so the user is
            // asked to wait and nothing is shown.
            if (staffInfo == null) {
                Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
                return;
            }
            String extra = staffInfo.getExtra();
            if (!TextUtils.isEmpty(extra)){
                StaffExtraInfo staffExtra = (StaffExtraInfo) new Gson().fromJson(extra, StaffExtraInfo.class);
                // The sex parsed from the current user's extra JSON stays -1 when the extra is
                // empty, and this same value is passed for every member's default avatar below.
                sex = staffExtra.sex;
            }
            userInfos.add(new UserInfo(IMTask.IMKitApi.getCurrentUserId(), staffInfo.getName(),
                    Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo.getName(), IMTask.IMKitApi.getCurrentUserId(), sex))));
            for (SelectedContactInfo info : selectedInfos) {
                selectedIds.add(info.getId());
                userInfos.add(new UserInfo(info.getId(), info.getName(), Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(info.getName(),
                        info.getId(), sex))));
            }
            final List<SelectedContactInfo> selectedContacts = new ArrayList<>();
            selectedContacts.addAll(selectedInfos);
            // This hash of the member ids only keys the assembled avatar; the group that is really
            // created gets its id from the createGroup callback.
            String groupId = Utils.shortMD5(selectedIds);
            final String groupName = generateDefaultGroupName(selectedContacts);
            float size = getResources().getDimension(R.dimen.rce_dimen_size_75);
            PortraitUtils.getInstance().assembleAvatar(groupId, (int) size,
                        userInfos, new PortraitUtils.CreatePortraitCallback() {
                @Override
                public void onCreated(Bitmap bitmap, File file) {
                    // Built again on each avatar callback so it carries the current name, avatar
                    // and members.
                    multiForwardMessageDialog = null;
                    if (multiForwardMessageDialog == null) {
                        multiForwardMessageDialog = new ForwardMessageDialog(ForwardSelectContactActivity.this);
                        multiForwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
                        multiForwardMessageDialog.setName(groupName);
                        multiForwardMessageDialog.setBitmap(bitmap);
                        multiForwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                        multiForwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                // The group is created only after the user confirms; each forward
                                // then goes to the id returned by the server, which shadows the
                                // hashed id above.
                                GroupTask.getInstance().createGroup(groupName, null, selectedIds, new SimpleResultCallback<String>() {
                                    @Override
                                    public void onSuccessOnUiThread(String groupId) {
                                        if (isSingleForward) {
                                            startForwardMessage(groupId, Conversation.ConversationType.GROUP, forwardMessage);
                                        } else {
                                            // Message i is sent after i * 300 ms, so three
                                            // messages go out at 0, 300 and 600 ms.
                                            for (int i = 0; i < forwardMessages.size(); i++) {
                                                final int finalI = i;
                                                TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startForwardMessage(groupId, Conversation.ConversationType.GROUP, forwardMessages.get(finalI));
                                                    }
                                                }, i * TIME_DELAY);
                                            }
                                        }
                                        Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                                        setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                                        finish();
                                        // This still runs after finish(), because finish does not
                                        // stop the current method; the group info is fetched and
                                        // posted so other screens can show the new group and its
                                        // members.
                                        GroupTask.getInstance().getGroupInfoById(groupId, true, true, new SimpleResultCallback<GroupInfo>() {
                                            @Override
                                            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                                                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupInfo.getMembers()));
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onNegativeButtonClicked() {
                                // Do nothing
                            }
                        });
                    }
                    // The avatar callback arrives asynchronously, so the activity may already be
                    // closing; showing a dialog then is skipped.
                    if (!isFinishing()) {
                        multiForwardMessageDialog.show();
                    }
                }

                @Override
                public void onError() {
                    SLog.e("Teams-Log", TAG, "createPortrait error");
                }
            });
        } else {
            // Without group creation, one dialog lists every target and each one is sent to
            // separately.
            ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardSelectContactActivity.this);
            forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
            forwardMessageDialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
            final List<String> selectedIds = new ArrayList<>();
            selectedIds.add(IMTask.IMLibApi.getCurrentUserId());
            for (SelectedContactInfo info : selectedInfos) {
                selectedIds.add(info.getId());
            }
            final List<SelectedContactInfo> selectedContactList = new ArrayList<>();
            selectedContactList.addAll(selectedInfos);
            forwardMessageDialog.setSelectedContactInfoList(selectedContactList);
            forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    int count = 0;
                    for (SelectedContactInfo info : selectedContactList) {
                        final Conversation.ConversationType conversationType;
                        final String id;
                        // A ForwardContactInfo supplies its own type and id through the cast; any
                        // other entry uses the base getters.
                        if (info instanceof ForwardContactInfo) {
                            conversationType = ((ForwardContactInfo) info).getConversationType();
                            id = ((ForwardContactInfo) info).getId();
                        } else {
                            conversationType = info.getConversationType();
                            id = info.getId();
                        }
                        // With a single message, target n is sent at n * 300 ms, so the targets
                        // are spread out over time.
                        if (isSingleForward) {
                            final int finalCount = count;
                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startForwardMessage(id, conversationType, forwardMessage);
                                }
                            }, finalCount * TIME_DELAY);
                        } else {
                            // With several messages each target's batch starts at count * 300 * N
                            // ms, where N is the message count, and its messages are then spaced
                            // 300 ms apart. With 2 targets and 3 messages, target 0 gets them at
                            // 0, 300 and 600 ms and target 1 at about 900, 1200 and 1500 ms, so
                            // the batches do not overlap.
                            final int finalCount1 = count;
                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < forwardMessages.size(); i++) {
                                        final int finalI = i;
                                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startForwardMessage(id, conversationType, forwardMessages.get(finalI));
                                            }
                                        }, i * TIME_DELAY);
                                    }
                                }
                            },finalCount1 * TIME_DELAY * forwardMessages.size());
                        }
                        count++;
                    }
                    // Success is reported and the activity finishes right away; the queued sends
                    // still run later on the background handler.
                    Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_LONG).show();
                    setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                    finish();
                }

                @Override
                public void onNegativeButtonClicked() {
                    // Do nothing
                }
            });
            forwardMessageDialog.show();
        }
    }

    /**
     * Joins target names with "、" until the 16 character cap is reached. Empty names and single
     * names over 16 characters are skipped, and a name that would push the total past 16 stops the
     * loop.
     */
    private String generateDefaultGroupName(List<SelectedContactInfo> data) {
        String value = "";
        // An empty or null list gives an empty name and a wait toast.
        if (data == null || data.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
            return value;
        }
        for (SelectedContactInfo info : data) {
            if (TextUtils.isEmpty(info.getName())) {
                continue;
            }
            if (info.getName().length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                continue;
            }
            // The separator is not counted here, so the text can grow to 17 characters with its
            // trailing "、". Once that is cut off the result is never longer than 16.
            if (value.length() + info.getName().length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
            // For "Alice", "Bob" and "Christopher": "Alice、" is 6 characters, then 6 + 3 = 9
            // allows "Alice、Bob、", then 10 + 11 = 21 stops the loop, and the result is
            // "Alice、Bob".
            value = value + info.getName() + "、";
            if (value.length() >= GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
        }
        // Every appended name ends with the separator, so a non-empty result always loses its last
        // character here.
        if (value.endsWith("、")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private void showSingleForwardDialog(final SelectedContactInfo info) {
        // Created again on each confirm with the current target's name and portrait.
        singleForwardMessageDialog = null;
        if (singleForwardMessageDialog == null) {
            singleForwardMessageDialog = new ForwardMessageDialog(ForwardSelectContactActivity.this);
            singleForwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
            singleForwardMessageDialog.setName(info.getName());
            singleForwardMessageDialog.setPortraitUri(info.getPortraitUrl());
            singleForwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
            singleForwardMessageDialog.setDefaultPortraitIcon(info.getDefaultIcon());
            singleForwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // In single mode only forwardMessage is sent; otherwise each message in
                    // forwardMessages is sent at i * 300 ms.
                    if (isSingleForward) {
                        startForwardMessage(info.getId(), info.getConversationType(), forwardMessage);
                    } else {
                        for (int i = 0; i < forwardMessages.size(); i++) {
                            final int finalI = i;
                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startForwardMessage(info.getId(), info.getConversationType(), forwardMessages.get(finalI));
                                }
                            }, i * TIME_DELAY);
                        }
                    }
                    Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                    setResult(IntentRequestCode.FORWARD_SUCCESS_RETURN);
                    finish();
                }

                @Override
                public void onNegativeButtonClicked() {
                    // Do nothing
                }
            });
        }
        singleForwardMessageDialog.show();
    }

    @Override
    protected void onPickSummaryViewClick() {
        // The detail screen gets a copy of the list; removals come back only as ids in
        // onActivityResult.
        ArrayList<SelectedContactInfo> list = new ArrayList<>();
        list.addAll(selectedInfos);
        Intent intent = new Intent(this, ForwardSelectedDetailActivity.class);
        intent.putExtra(CommonConstant.ForwardConst.FROM_FORWARD_GROUP, false);
        intent.putParcelableArrayListExtra("selectedContacts", list);
        startActivityForResult(intent, IntentRequestCode.REMOVE_ITEMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == IntentRequestCode.REMOVE_ITEMS) {
            groupCount = 0;
            // Entries whose id is in the returned removed list are dropped; the remaining entries
            // are then counted again.
            ArrayList<String> removedIds = data.getStringArrayListExtra(CommonConstant.ContactConst.REMOVED);
            Iterator it = selectedInfos.iterator();
            while (it.hasNext()) {
                SelectedContactInfo info = (SelectedContactInfo) it.next();
                if (removedIds.contains(info.getId())) {
                    it.remove();
                }
            }
            for (SelectedContactInfo selectedInfo : selectedInfos) {
                // Only GROUP entries are counted here, while initialize counts every non-private
                // type.
                if (selectedInfo.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                    groupCount++;
                }
            }
            // The group count is appended only when groups remain.
            if (groupCount > 0) {
                // The people count comes from PickManager's checked ids, not from selectedInfos,
                // and the plural group suffix follows it.
                countTextView.setText(getString(R.string.rce_selected_contacts_count, PickManager.getInstance().getCheckedStaffIds().size())
                        + getResources().getQuantityString(R.plurals.rce_selected_groups_count, groupCount, groupCount));
            } else {
                countTextView.setText(getString(R.string.rce_selected_contacts_count, PickManager.getInstance().getCheckedStaffIds().size()));
            }
        }
    }

    @Override
    protected void updateCountView() {
        // Shows the checked staff count alone, without the group suffix that onActivityResult
        // adds, and then brings selectedInfos in line with the new check state.
        countTextView.setText(getString(R.string.rce_selected_contacts_count, PickManager.getInstance().getCheckedStaffIds().size()));
        updateSelectContact();
    }

    /**
     * Drops private contacts that are no longer checked and rebuilds the id list from
     * selectedInfos, then fetches staff that are checked but not yet
     * listed. They are added asynchronously, so they appear only after each callback.
     */
    private void updateSelectContact() {
        Iterator<SelectedContactInfo> iterator = selectedInfos.iterator();
        while (iterator.hasNext()) {
            SelectedContactInfo selected = iterator.next();
            // Only private entries depend on the check state; groups stay selected until they are
            // removed in the detail screen.
            if (selected.getConversationType() == Conversation.ConversationType.PRIVATE
                    && !PickManager.getInstance().getCheckedStaffIds().contains(selected.getId())) {
                iterator.remove();
            }
        }
        selectedInfoId.clear();
        for (SelectedContactInfo info : selectedInfos) {
            selectedInfoId.add(info.getId());
        }
        for (String id : PickManager.getInstance().getCheckedStaffIds()) {
            if (!selectedInfoId.contains(id)) {
                UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        // Checked again when the lookup returns, because the user may have
                        // unchecked the person in the meantime, or an earlier lookup for the same
                        // id may already have added them.
                        if (selectedInfoId.contains(staffInfo.getUserId())
                                || !PickManager.getInstance().getCheckedStaffIds().contains(staffInfo.getUserId())) {
                            return;
                        }
                        selectedInfoId.add(staffInfo.getUserId());
                        SelectedContactInfo info = new SelectedContactInfo();
                        info.setName(staffInfo.getName());
                        info.setId(staffInfo.getUserId());
                        info.setPortraitUrl(staffInfo.getPortraitUrl());
                        info.setConversationType(Conversation.ConversationType.PRIVATE);
                        selectedInfos.add(info);
                    }
                });
            }
        }
    }

    @Override
    public void onBackClick() {
        hideSummaryLayout();
        handleBack();
    }

    @Override
    public void onBackPressed() {
        boolean isContactSelect;
        // A fragment in the container that handles back itself, for example by closing a search,
        // keeps the activity open; otherwise the selection is returned and the activity finishes.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof OnBackPressedListener) {
            isContactSelect = !((OnBackPressedListener) fragment).onBackPressed();
        } else {
            isContactSelect = true;
        }
        if (isContactSelect) {
            hideSummaryLayout();
            handleBack();
        }
    }

    private void hideSummaryLayout() {
        if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
            summaryLinearLayout.setVisibility(View.GONE);
        }
    }

    private void handleBack() {
        Intent intent = new Intent();
        // The checked ids are copied into a new list so the result holds the selection as it was
        // at the moment of leaving.
        ArrayList<String> info = new ArrayList<>(PickManager.getInstance().getCheckedStaffIds());
        intent.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, info);
        // Result code 80 carries the checked staff ids back to the caller under
        // SELECTED_STAFF_BACK.
        setResult(80, intent);
        finish();
    }

    @Override
    public void onPickStaffOverMaxLimit(int maxLimit) {
        // The message always shows DEFAULT_MAX_FORWARD_COUNT; the maxLimit argument is not used.
        Toast.makeText(this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new Message for the target that carries the original content object, then picks a
     * send call based on the content type. Every call passes null callbacks, so no success or
     * failure is reported here.
     */
    private void startForwardMessage(String targetId, Conversation.ConversationType conversationType, Message forwardMessage) {
        MessageContent mc = forwardMessage.getContent();
        if (mc instanceof LocationMessage) {
            // Location content has its own send call, and it is handled before the image check.
            Message message = Message.obtain(targetId, conversationType, mc);
            IMTask.IMKitApi.sendLocationMessage(message, null, null, null);
        } else {
            final Message message = Message.obtain(targetId, conversationType, mc);
            // Images without a remote uri still need to be uploaded
            if (mc instanceof ImageMessage) {
                ImageMessage imageMessage = (ImageMessage) mc;
                if (imageMessage.getRemoteUri() == null) {
                    IMTask.IMKitApi.sendMediaMessage(message, (String) null, (String) null, (IRongCallback.ISendMediaMessageCallback) null);
                    return;
                }
            }
            IMTask.IMKitApi.sendMessage(message, null, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the sticky event posted in initialize, so a later screen does not receive
        // messages from a forward that has already ended.
        RouterEvent.ForwardMessageEvent event = EventBus.getDefault().getStickyEvent(RouterEvent.ForwardMessageEvent.class);
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
        }
        // Pairs with the register call in onCreate; without it the bus would keep a reference to
        // this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RemoteMessageRecallEvent event) {
        // Any recall event closes the screen, whichever message was recalled. Only multi-message
        // mode also sets FORWARD_RECALL_BACK so the caller can react.
        if (isSingleForward) {
            finish();
        } else {
            setResult(IntentRequestCode.FORWARD_RECALL_BACK);
            finish();
        }
    }
}
