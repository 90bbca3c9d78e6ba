/*
 * Narrows the kit's plain-text row to TextMessages that are not work notices. A TextMessage whose
 * JSON extra names one of seven work-notice sources is refused, so a provider such as
 * RceOldWorkNoticeWeeklyItemProvider can claim "WEEKLY" ones. A message with an empty extra, or
 * one that fails to parse, is still shown as plain text.
 */
package cn.rongcloud.rce.kit.provider;

import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.conversation.messgelist.provider.TextMessageItemProvider;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class RceTextMessageItemProvider extends TextMessageItemProvider {
    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        // isWorkNotice returns false on empty or unparseable extras, so those messages stay with
        // this provider.
        return messageContent instanceof TextMessage && !isWorkNotice(messageContent);
    }

    private boolean isWorkNotice(MessageContent content) {
        boolean isWorkNotice = false;
        if (content instanceof TextMessage) {
            String extra = content.getExtra();
            if (TextUtils.isEmpty(extra)) {
                isWorkNotice = false;
            }else {
                try {
                    Gson gson = new Gson();
                    WorkNoticeInfo workNoticeInfo = gson.fromJson(extra, WorkNoticeInfo.class);
                    // If the extra parses to JSON null, workNoticeInfo is null and this line
                    // throws NullPointerException. That is caught below and leaves the message as
                    // plain text.
                    String source = workNoticeInfo.source;
                    //工作通知不由普通文本消息展示
                    isWorkNotice = TextUtils.equals(source, "WEEKLY") || TextUtils.equals(source, "OKR")
                            || TextUtils.equals(source, "MEETING") || TextUtils.equals(source, "SCHEDULE")
                            || TextUtils.equals(source, "APPROVAL") || TextUtils.equals(source, "SHIMO")
                            || TextUtils.equals(source, "CYCLE_ASSESS");
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", "isWorkNotice", e.getMessage());
                }
            }
        }
        return isWorkNotice;
    }
}
