/*
 * Builds the one-line conversation summary for a group join verification notice. It reads the
 * message's last receiver info and returns an empty text when that info or its group id is
 * missing. When there is no join info it treats the notice as an invitation, using the requester
 * and receiver display names. When there is join info it treats the notice as an application and
 * parses the JSON to find the applicant. It also starts an asynchronous staff lookup whose result
 * is posted on the EventBus as a UserInfo, while the summary is returned at once.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import cn.rongcloud.rce.kit.R;

import com.google.gson.Gson;

import io.rong.imkit.message.GroupJoinVerifyNotifyMessage;
import io.rong.imkit.model.JoinInfo;
import io.rong.imkit.model.LastReceiverInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Summary provider for GroupJoinVerifyNotifyMessage; the group-notice rendering comes from
 * AbsGroupNotifyMessageProvider.
 */
public class GroupJoinVerifyNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupJoinVerifyNotifyMessage> {

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        // Only GroupJoinVerifyNotifyMessage content is routed to this provider.
        return messageContent instanceof GroupJoinVerifyNotifyMessage;
    }

    @Override
    public Spannable getContentSummary(Context context, GroupJoinVerifyNotifyMessage message) {
        LastReceiverInfo lastReceiverInfo = message.getLastReceiverInfo();
        // Without a group id the display names cannot be resolved through GroupTask.
        if (lastReceiverInfo == null || TextUtils.isEmpty(lastReceiverInfo.getGroupId())) {
            // 验证信息为空
            return new SpannableString("");
        }

        String joinInfoStr = message.getLastReceiverInfo().getJoinInfo();
        // An empty join info string selects the invitation text; any other value must be JSON for
        // JoinInfo.
        if (TextUtils.isEmpty(joinInfoStr)) {
            // 邀请加群
            String content = context.getString(R.string.rce_group_invite_notify,
                    GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(lastReceiverInfo.getGroupId(),
                            lastReceiverInfo.getRequesterId(), lastReceiverInfo.getRequesterName()),
                    GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(lastReceiverInfo.getGroupId(),
                            lastReceiverInfo.getReceiverId(), lastReceiverInfo.getReceiverName()),
                    lastReceiverInfo.getGroupName()
            );
            return new SpannableString(content);
        } else {
            // 申请加群
            GroupJoinVerifyNotifyMessage.GroupReceiverActionType type = message.getActionType();
            // A clear-unread action produces no summary at all, so the caller receives null rather
            // than text.
            if (type.equals(GroupJoinVerifyNotifyMessage.GroupReceiverActionType.CLEAR_UNREAD)) {
                return null;
            }
            // The JoinInfo operator is the person who applied to join the group.
            JoinInfo joinInfo = new Gson().fromJson(joinInfoStr, JoinInfo.class);
            // This name comes from the database and uses the message's own group id, not the
            // receiver info's group id.
            String intro = GroupTask.getInstance()
                    .getStaffDisplayNameInGroupFromDb(message.getGroupId(), joinInfo.getOperatorId());

            // The summary does not wait for this lookup; subscribers to the posted UserInfo can
            // refresh the name and portrait later.
            UserTask.getInstance().getStaffInfo(joinInfo.getOperatorId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    // 更新用户信息
                    EventBus.getDefault().post(
                            new UserInfo(joinInfo.getOperatorId(), staffInfo.getName(), Uri.parse(staffInfo.getPortraitUrl())));
                }
            });

            String invitor = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(lastReceiverInfo.getGroupId(),
                    lastReceiverInfo.getReceiverId(), lastReceiverInfo.getReceiverName());
            // This reuses the invitation string with the applicant in the first slot and the
            // receiver in the second.
            String content = context.getString(R.string.rce_group_invite_notify, intro, invitor, lastReceiverInfo.getGroupName());
            return new SpannableString(content);
        }
    }
}
