/*
 * Builds the one-line text summary for group notification messages by switching on the
 * notification's action type. Creation, rename and owner-change texts differ between CUSTOM groups
 * and other group types. In each of these, a user who is the current user is shown with a "you"
 * string. Any other user's name is resolved through GroupTask's cached staff display name, with
 * the name carried in the message as the fallback. Mute-add and mute-remove join several member
 * names with a shared StringBuilder, and new-owner messages about another user get a clickable
 * span built by the inherited getBlueClickableSpan.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import io.rong.imkit.R;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * rce 群通知消息
 */
public class GroupNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupNotifyMessage> {

    @Override
    protected boolean isMessageViewType(MessageContent content) {
        // Selects this provider only for GroupNotifyMessage content, so the cast-free generic type
        // below is guaranteed by the caller.
        return content instanceof GroupNotifyMessage;
    }

    @Override
    public Spannable getContentSummary(Context context, GroupNotifyMessage data) {
        StringBuilder sb;
        sb = new StringBuilder();
        // Starts empty so any branch that assigns nothing, such as ACTION_NOTICE, returns an empty
        // summary rather than null.
        Spannable spannableString = new SpannableString("");
        List<String> memberIds = data.getTargetUserIds();

        String message;
        switch (data.getActionType()) {

            case ACTION_CREATE:
                String groupId = data.getGroupId();
                String groupName = data.getGroupName();
                String optId = data.getOperatorId();
                String operatorName = data.getOperatorName();
                // A CUSTOM group names the creator; any other group type gets a welcome text built
                // from the group name, with no operator shown.
                if (data.getGroupType() == GroupType.CUSTOM) {
                    // The current user becomes the capitalised "you" string; anyone else is looked
                    // up by group id and operator id, falling back to the name in the message.
                    if (!data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId()))
                        operatorName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(groupId, optId, operatorName);
                    else
                        operatorName = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you_uppercase);
                    message = context.getString(R.string.rc_item_created_group, operatorName);
                } else {
                    message = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_department_create_welcome, groupName);
                }
                spannableString = new SpannableString(message);
                break;

            case ACTION_NOTICE_DELETE:
                String delOptId = data.getOperatorId();
                String delOptName = data.getOperatorName();
                String delGroupId = data.getGroupId();

                String delNoticeStr;
                // Same self-or-lookup rule as creation, but the self case uses the lowercase "you"
                // item string before the fixed "notice cleared" suffix is appended.
                if (!delOptId.equals(IMTask.IMKitApi.getCurrentUserId())) {
                    delNoticeStr = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(delGroupId, delOptId, delOptName);
                } else {
                    delNoticeStr = context.getString(R.string.rc_item_you);
                }

                delNoticeStr += context.getString(cn.rongcloud.rce.kit.R.string.rce_group_notice_cleared);
                spannableString = new SpannableString(delNoticeStr);
                break;

            case ACTION_DISMISS:
                message = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_dismissed);
                spannableString = new SpannableString(message);
                break;

            case ACTION_NOTICE:
                // No text is produced for a plain notice, so the empty SpannableString from the
                // start is returned.
                break;

            case ACTION_RENAME:
                GroupType gType = data.getGroupType();
                String gid = data.getGroupId();
                String name = data.getGroupName();
                String opt = data.getOperatorId();
                String operator = data.getOperatorName();
                // Only CUSTOM groups say who renamed the group; other types show just the new
                // name.
                if (gType == GroupType.CUSTOM) {
                    if (!opt.equals(IMTask.IMKitApi.getCurrentUserId())) {
                        // A trailing space is added to a looked-up name, but not to the self
                        // string, before the operator is substituted into the template.
                        operator = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(gid, opt, operator) + " ";
                    } else {
                        operator = context.getString(R.string.rc_item_you);
                    }
                    // The new name is wrapped in double quotes, for example a rename to Sales
                    // becomes "Sales" in the formatted text.
                    message = context.getString(R.string.rc_item_change_group_name, operator, "\"" + name + "\"");
                } else {
                    message = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_rename, name);
                }
                spannableString = new SpannableString(message);
                break;

            case ACTION_UPDATE_GROUP_MANAGER:
                // Only the first target id and name are used; both lists must hold at least one
                // entry, since get(0) throws on an empty list.
                String targetUserId = data.getTargetUserIds().get(0);
                String targetUserName = data.getTargetUserNames().get(0);
                String groupId1 = data.getGroupId();
                GroupType type = data.getGroupType();

                // The four sub-cases come from group type times whether the new owner is the
                // current user, and each picks its own string resource.
                if (type == GroupType.CUSTOM) {
                    if (data.getTargetUserIds().get(0).equals(IMTask.IMKitApi.getCurrentUserId())) {
                        // The two resource strings are concatenated and passed through
                        // Html.fromHtml, so any markup in them is rendered; the Spanned result is
                        // then cast to Spannable.
                        Spanned spanned = Html.fromHtml(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you_uppercase)
                                + context.getString(cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner_you));
                        spannableString = (Spannable) spanned;
                    } else {
                        targetUserName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(groupId1, targetUserId,
                                targetUserName);
                        String messageContent = String.format(context.getString(cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner),
                                targetUserName);
                        // For another user the name becomes a clickable span carrying that user's
                        // id and resolved name, unlike the plain self text.
                        Spannable ss = getBlueClickableSpan(context, messageContent,
                                new ClickSpanUserInfo(targetUserId, targetUserName));
                        spannableString = ss;
                    }
                } else {
                    if (data.getTargetUserIds().get(0).equals(IMTask.IMKitApi.getCurrentUserId())) {
                        // Non-custom groups use the department variants of the same texts, still
                        // plain for self and clickable for others.
                        String content = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you_uppercase) + context.getString(
                            cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner_you_department);
                        spannableString = new SpannableString(content);
                    } else {
                        targetUserName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(groupId1, targetUserId,
                                targetUserName);
                        String messageContent = String.format(
                                context.getString(cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner_department), targetUserName);
                        spannableString = getBlueClickableSpan(context, messageContent,
                                new ClickSpanUserInfo(targetUserId, targetUserName));
                    }
                }
                break;
            case ACTION_MUTE_OPEN:
                message = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_all_mute_on);
                spannableString = new SpannableString(message);
                break;
            case ACTION_MUTE_CLOSE:
                message = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_all_mute_off);
                spannableString = new SpannableString(message);
                break;
            case ACTION_MUTE_ADD:
                List<String> addNames = data.getTargetUserNames();
                List<String> addIds = data.getTargetUserIds();

                // Builds the name list with the split string between entries, for example names A,
                // B, C give A, split, B, split, C; ids are read at the same index, so both lists
                // must be the same length.
                for (int i = 0; i < addNames.size(); i++) {
                    if (i == 0) {
                        sb.append(GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), addIds.get(i),
                                addNames.get(i)));
                    } else {
                        sb.append(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_split))
                                .append(GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(),
                                        addIds.get(i), addNames.get(i)));
                    }
                }
                // Exactly one name selects the singular template; zero or several names select the
                // plural one, so an empty list yields the plural text with an empty name part.
                if (addNames.size() == 1) {
                    String singleAddString = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_mute_on, sb.toString());
                    spannableString = new SpannableString(singleAddString);
                } else {
                    String multiString = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_members_mute_on, sb.toString());
                    spannableString = new SpannableString(multiString);
                }
                break;
            case ACTION_MUTE_REMOVE:
                List<String> removeNames = data.getTargetUserNames();
                List<String> removeIds = data.getTargetUserIds();

                // Same joining as the mute-add branch, reusing the shared StringBuilder, which is
                // still empty because only one case runs per call.
                for (int i = 0; i < removeNames.size(); i++) {
                    if (i == 0) {
                        sb.append(GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(),
                                removeIds.get(i), removeNames.get(i)));
                    } else {
                        sb.append(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_split)).append(
                                GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(),
                                        removeIds.get(i), removeNames.get(i)));
                    }
                }
                if (removeNames.size() == 1) {
                    String singleRemoveString = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_mute_off, sb.toString());
                    spannableString = new SpannableString(singleRemoveString);
                } else {
                    String multiString = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_members_mute_off, sb.toString());
                    spannableString = new SpannableString(multiString);
                }
                break;
            default:
                // Any action type not listed above falls back to the generic unknown-message text.
                message = context.getString(R.string.rc_message_unknown);
                SpannableString ss = new SpannableString(message);
                spannableString = ss;
                break;
        }

        return spannableString;
    }
}
