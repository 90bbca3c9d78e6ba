/*
 * Extends the IM kit's recall-notice row so a recalled message can offer re-editing. After the
 * base binding runs, it decides whether to show the rc_edit button from the notice's operator id,
 * the text saved for the message's UId, and the hosting chat's group-mute state. A click on that
 * button is passed to the list listener as action -8. Finally it sets the rc_msg text from
 * getInformation.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.ReeditRecallMsgPref;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.conversation.messgelist.provider.RecallNotificationMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.message.RecallNotificationMessage;

import java.util.List;

/**
 * 撤回消息 item
 */
public class RceRecallMessageItemProvider extends RecallNotificationMessageItemProvider {

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder base, RecyclerViewHolder old, RecallNotificationMessage messageContent, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // 调用父类方法
        super.bindMessageContentViewHolder(base, old, messageContent, message, position, list, listener);
        final Context context = base.getContext();
        // rc_edit visibility is only changed inside this block. The rc_msg text below is set in
        // every case.
        if (messageContent != null && message != null && !TextUtils.isEmpty(messageContent.getOperatorId())) {
            String msg = ReeditRecallMsgPref.getMsg(message.getUId());
            boolean mute = false;
            // Mute is read only when the row sits in a ChatActivity. In any other context it stays
            // false.
            if (context instanceof ChatActivity) {
                mute = ((ChatActivity) context).isGroupMute();
            }

            if (!TextUtils.isEmpty(msg) && !mute) {
                base.visible(R.id.rc_edit, View.VISIBLE);
                base.click(R.id.rc_edit, new NoDoubleClickListener(){
                    @Override
                    public void onNoDoubleClick(View view) {
                        if (listener != null) {
                            //-8 自定义常量，标识点击了重新编辑
                            listener.onViewClick(-8, view, message, null);
                        }
                    }
                });
            } else {
                // The button is hidden when no text was saved for this message's UId or the group
                // is muted.
                base.visible(R.id.rc_edit, View.GONE);
            }
        }
        // 根据行为解析文字内容，如果 Operator 是自己则 "你撤回了一条消息"，如果是其他人则"消息被撤回"
        base.text(R.id.rc_msg, getInformation(base.getContext(), messageContent));
    }
}
