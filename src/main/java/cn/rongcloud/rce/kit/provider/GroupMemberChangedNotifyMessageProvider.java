/*
 * Turns a group member change notice into a summary text with clickable names for the invite,
 * kick, quit and join actions. The target users are first flattened into two parallel lists of ids
 * and names, and the current user's name is replaced by "you". Each action then picks a string
 * resource from the group type (custom or department), the current user's role and, for Chinese
 * locales, space padding around names. Names of users other than the current user become blue
 * clickable spans through getBlueClickableSpan. When an operator's name has to be resolved, a
 * staff lookup is started and its result is posted on the EventBus as a UserInfo. Any action not
 * handled by the switch falls through to an "unknown message" text and an error log.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;

import io.rong.imkit.R;
import io.rong.imkit.message.GroupMemberChangedNotifyMessage;
import io.rong.imkit.model.JoinInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Stateless apart from its log tag, so one instance can format any number of messages.
 */
public class GroupMemberChangedNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupMemberChangedNotifyMessage> {

    /**
     * Used as the tag of the error log written for unsupported action types.
     */
    private static final String TAG = GroupMemberChangedNotifyMessageProvider.class.getSimpleName();


    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof GroupMemberChangedNotifyMessage;
    }

    @Override
    public Spannable getContentSummary(Context context, GroupMemberChangedNotifyMessage message) {

        // The two lists stay index-aligned: the name at position i always belongs to the id at
        // position i, and the span-building loops below depend on this.
        List<String> targetUserNames = new ArrayList<>();
        final List<String> targetUserIds = new ArrayList<>();

        List<Map<String, String>> targetUsers = message.getTargetUsers();
        // Each map holds id-to-name pairs. An entry with an empty id is skipped in both lists, so
        // the alignment is kept.
        for (Map<String, String> targetUser : targetUsers) {
            for (Map.Entry<String, String> userEntry : targetUser.entrySet()) {
                String targetUserId = userEntry.getKey();
                if (!TextUtils.isEmpty(targetUserId)) {
                    targetUserIds.add(targetUserId);
                    // For the current user, the localized "you" is stored instead of the name in
                    // the map.
                    targetUserNames.add(targetUserId.equals(IMTask.IMKitApi.getCurrentUserId()) ? context.getString(R.string.rc_item_you) : userEntry.getValue());
                }
            }
        }

        // Every handled case ends in a return, so no case falls through into the next one.
        switch (message.getActionType()) {
            case ACTION_INVITE:
                // Custom groups name the inviter. Other groups reach the department welcome text
                // further down.
                if(message.getGroupType()== GroupType.CUSTOM){
                    String operatorId = message.getOperatorId();
                    // A trailing space is appended because the invitation string puts the name
                    // directly before the following text.
                    String operatorName = message.getOperatorName() + " ";
                    // When the extra holds JoinInfo JSON, its operator replaces the message
                    // operator as the inviter, and the name is read from the database.
                    if (!TextUtils.isEmpty(message.getExtra())) {
                        JoinInfo joinInfo = new Gson().fromJson(message.getExtra(), JoinInfo.class);
                        operatorId = joinInfo.getOperatorId();
                        operatorName = GroupTask.getInstance().getStaffDisplayNameInGroupFromDb(message.getGroupId(), operatorId) + " ";
                        UserTask.getInstance().getStaffInfo(operatorId, new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                // Partial staff info is ignored, so no UserInfo with a null name
                                // or portrait is posted.
                                if (staffInfo == null || staffInfo.getName() == null || staffInfo.getPortraitUrl() == null) {
                                    return;
                                }
                                // 更新用户信息
                                EventBus.getDefault().post(
                                        new UserInfo(joinInfo.getOperatorId(), staffInfo.getName(), Uri.parse(staffInfo.getPortraitUrl())));
                            }
                        });
                    }

                    // When the current user invited, the first slot reads "you" and is not
                    // clickable; only the invited users get spans.
                    if (operatorId.equals(IMTask.IMKitApi.getCurrentUserId())) {
                        String targetUserIdString = TextUtils.join(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_split), targetUserNames);
                        String content = context.getString(R.string.rc_item_invitation, context.getString(R.string.rc_item_you), targetUserIdString);

                        List<ClickSpanUserInfo> infoList = new ArrayList<>();

                        // The current user is skipped, so "you" never becomes a clickable span.
                        for (int i = 0; i < targetUserIds.size(); i++) {
                            if (!TextUtils.equals(targetUserIds.get(i), IMTask.IMKitApi.getCurrentUserId())) {
                                ClickSpanUserInfo clickSpanUserInfo = new ClickSpanUserInfo(targetUserIds.get(i), targetUserNames.get(i));
                                infoList.add(clickSpanUserInfo);
                            }
                        }
                        return getBlueClickableSpan(context, content, infoList);
                    } else {
                        String targetUserIdString = TextUtils.join(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_split), targetUserNames);
                        String content = String.format(context.getString(R.string.rc_item_invitation), operatorName, targetUserIdString);

                        List<ClickSpanUserInfo> infoList = new ArrayList<>();
                        // The inviter is added first, ahead of the invited users, in the span
                        // list.
                        ClickSpanUserInfo clickSpanUserInfo = new ClickSpanUserInfo(operatorId, operatorName);
                        infoList.add(clickSpanUserInfo);

                        for (int i = 0; i < targetUserIds.size(); i++) {
                            if (!TextUtils.equals(targetUserIds.get(i), IMTask.IMKitApi.getCurrentUserId())) {
                                ClickSpanUserInfo userInfo = new ClickSpanUserInfo(targetUserIds.get(i), targetUserNames.get(i));
                                infoList.add(userInfo);
                            }
                        }
                        return getBlueClickableSpan(context, content, infoList);
                    }
                }

                //走到这里应该是部门群
                if (targetUserIds.size() > 0 && targetUserNames.size() > 0) {
                    String targetUserId = targetUserIds.get(0);
                    String targetUserName = targetUserNames.get(0);
                    String groupDepartName =
                            GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(message.getGroupId(), targetUserId, targetUserName);
                    String groupName = message.getGroupName();
                    // The current user gets a welcome text without a span; another member's
                    // department display name becomes clickable.
                    if (targetUserId.equals(IMTask.IMKitApi.getCurrentUserId())) {
                        // 自己人加入部门
                        String welcome = String.format(
                                context.getString(cn.rongcloud.rce.kit.R.string.rce_group_department_add_welcome_you),
                                groupName
                        );
                        return new SpannableString(welcome);
                    } else {
                        // 他人加入部门
                        String welcome = String.format(
                                context.getString(cn.rongcloud.rce.kit.R.string.rce_group_department_add_welcome),
                                groupDepartName,
                                groupName
                        );
                        return getBlueClickableSpan(context, welcome, new ClickSpanUserInfo(targetUserId, groupDepartName));
                    }
                } else {
                    return new SpannableString("");
                }

            // For a kick, the operator is "you" when the current user removed people, and
            // otherwise the cached group display name.
            case ACTION_KICK:
                String operatorId = message.getOperatorId();
                String operatorName = message.getOperatorName();
                if (message.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                    operatorName = context.getString(R.string.rc_item_you);
                } else {
                    operatorName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(message.getGroupId(), operatorId, operatorName);
                }
                // When the current user is among several removed users, only "you" is shown.
                // Example: targets [me, A, B] become [me] with the name "you", so the text reads
                // as the current user's own removal.
                if (targetUserIds.contains(IMTask.IMKitApi.getCurrentUserId()) && targetUserIds.size() > 1) {
                    targetUserIds.clear();
                    targetUserIds.add(IMTask.IMKitApi.getCurrentUserId());
                    targetUserNames.clear();
                    targetUserNames.add(context.getString(R.string.rc_item_you));
                }
                String targetUserNameString = TextUtils.join(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_split), targetUserNames);
                //如果被删除的用户只有自己
                if (targetUserIds.size() == 1 && IMTask.IMKitApi.getCurrentUserId().equals(targetUserIds.get(0))) {
                    if (message.getGroupType()== GroupType.CUSTOM) {
                        //如果当前语言是中文
                        if (context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                            //有的文字有一个空格占位
                            operatorName = " " + operatorName + " ";
                        }
                        // The removed user's name ("you") fills the first slot and the operator
                        // fills the second.
                        String content = String.format(context.getString(cn.rongcloud.rce.kit.R.string.rc_item_remove_self), targetUserNameString, operatorName);
                        List<ClickSpanUserInfo> infoList = new ArrayList<>();
                        ClickSpanUserInfo clickSpanUserInfo = new ClickSpanUserInfo(operatorId, operatorName);
                        infoList.add(clickSpanUserInfo);
                        // Here the only target is the current user, so this loop adds no span and
                        // only the operator span remains.
                        for (int i = 0; i < targetUserIds.size(); i++) {
                            if (!TextUtils.equals(targetUserIds.get(i), IMTask.IMKitApi.getCurrentUserId())) {
                                ClickSpanUserInfo userInfo = new ClickSpanUserInfo(targetUserIds.get(i), targetUserNames.get(i));
                                infoList.add(userInfo);
                            }
                        }
                        return getBlueClickableSpan(context, content, infoList);
                    } else {
                        // A department group shows a fixed text with no names and no spans.
                        return new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_remove_self_department));
                    }
                } else {
                    // Padding is added only for a single name; a joined list of several names is
                    // left as it is.
                    if (targetUserNames.size() == 1) {
                        if (context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                            targetUserNameString = " " + targetUserNameString + " ";
                        }
                    }
                    if (context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                        // The operator is padded only when it is another member's name, not the
                        // localized "you".
                        if (!message.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                            operatorName = operatorName + " ";
                        }
                    }
                    if (message.getGroupType() == GroupType.CUSTOM) {
                        String content = String.format(context.getString(R.string.rc_item_remove_group_member), operatorName, targetUserNameString);
                        List<ClickSpanUserInfo> infoList = new ArrayList<>();
                        // The operator is clickable only when it is not the current user.
                        if (!message.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                            ClickSpanUserInfo clickSpanUserInfo = new ClickSpanUserInfo(operatorId, operatorName);
                            infoList.add(clickSpanUserInfo);
                        }
                        for (int i = 0; i < targetUserIds.size(); i++) {
                            if (!TextUtils.equals(targetUserIds.get(i), IMTask.IMKitApi.getCurrentUserId())) {
                                ClickSpanUserInfo userInfo = new ClickSpanUserInfo(targetUserIds.get(i), targetUserNames.get(i));
                                infoList.add(userInfo);
                            }
                        }
                        return getBlueClickableSpan(context, content, infoList);
                    }
                    // In a department group the whole joined name string becomes one span tied to
                    // the first target id from the message.
                    return getBlueClickableSpan(context,
                            String.format(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_remove_member_department), targetUserNameString),
                            new ClickSpanUserInfo(message.getTargetUserIds().get(0),
                                    targetUserNameString));
                }
            // targetUserNameString was declared in the kick case; all switch cases share one
            // scope, so it is reused here and assigned before it is read.
            case ACTION_QUIT:
                // The operator is the member who left, and the cached group display name stands in
                // for the operator name.
                String intro = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(message.getGroupId(),
                        message.getOperatorId(), message.getOperatorName());
                if (context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    targetUserNameString = intro + " ";
                } else {
                    targetUserNameString = intro;
                }
                // The span links the padded name to the first target id of the message.
                return getBlueClickableSpan(context,
                        String.format(context.getString(R.string.rc_item_quit_groups), targetUserNameString),
                        new ClickSpanUserInfo(message.getTargetUserIds().get(0),
                                targetUserNameString));
            case ACTION_JOIN:
                // An empty extra means a plain join by the operator; otherwise the extra is
                // JoinInfo JSON that describes an invitation.
                String joinInfoStr = message.getExtra();
                if (TextUtils.isEmpty(joinInfoStr)) {
                    String intro1 = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(message.getGroupId(), message.getOperatorId(), message.getOperatorName());
                    return getBlueClickableSpan(context,
                            String.format(context.getString(R.string.rc_item_join_group), intro1),
                            new ClickSpanUserInfo(message.getTargetUserIds().get(0),
                                    intro1));
                } else {
                    JoinInfo joinInfo = new Gson().fromJson(joinInfoStr, JoinInfo.class);

                    // In this branch the message operator is the inviter, and the JoinInfo
                    // operator is the person who was invited.
                    String invitorId = message.getOperatorId();
                    String invitorName = message.getOperatorName();
                    String beInvitorId = joinInfo.getOperatorId();

                    // Here the current user is taken from CacheTask rather than IMTask, and "you"
                    // comes from the rce string resource.
                    String invitor = CacheTask.getInstance().getUserId().equals(invitorId)
                            ?
                            context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you)
                            :
                            GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(message.getGroupId(), invitorId, invitorName);

                    // The invited person's name comes from the database, since no name is carried
                    // in the message for them.
                    String beInvitor = CacheTask.getInstance().getUserId().equals(beInvitorId)
                            ?
                            context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you)
                            :
                            GroupTask.getInstance().getStaffDisplayNameInGroupFromDb(message.getGroupId(), beInvitorId);
                    // No lookup runs when the invited person is the current user.
                    if(!CacheTask.getInstance().getUserId().equals(beInvitorId)) {
                        UserTask.getInstance().getStaffInfo(beInvitorId, new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                if (staffInfo == null || staffInfo.getName() == null || staffInfo.getPortraitUrl() == null) {
                                    return;
                                }
                                // 更新用户信息
                                EventBus.getDefault().post(
                                        new UserInfo(beInvitorId, staffInfo.getName(), Uri.parse(staffInfo.getPortraitUrl())));
                            }
                        });
                    }
                        // The format takes the inviter first and the invited person second.
                        String content = String.format(context.getString(cn.rongcloud.rce.kit.R.string.rce_join_group_item_text), invitor, beInvitor);
                    List<ClickSpanUserInfo> infoList = new ArrayList<>();
                    // Only names other than the current user are made clickable, so the list may
                    // hold zero, one or two spans.
                    if(!CacheTask.getInstance().getUserId().equals(invitorId)) {
                        ClickSpanUserInfo clickSpanUserInfo = new ClickSpanUserInfo(invitorId, invitor);
                        infoList.add(clickSpanUserInfo);
                    }
                    if(!CacheTask.getInstance().getUserId().equals(beInvitorId)) {
                        ClickSpanUserInfo userInfo = new ClickSpanUserInfo(beInvitorId, beInvitor);
                        infoList.add(userInfo);
                    }
                    return getBlueClickableSpan(context, content, infoList);
                }
        }

        // Reached only for an action type that none of the cases above handles.
        SpannableString spannableString = new SpannableString(context.getString(R.string.rc_message_unknown));
        SLog.e("Teams-Log", TAG, "not support action " + message.getActionType().name());
        return spannableString;
    }
}
