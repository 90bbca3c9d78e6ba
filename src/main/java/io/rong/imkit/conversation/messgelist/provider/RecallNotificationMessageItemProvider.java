/*
 * Turns a recall notice into one centered line naming who recalled the message, and uses the same
 * text as the conversation summary. As a notification provider it has no portrait, bubble or send
 * state, and taps do nothing. The wording depends on whether an admin, the current user or someone
 * else recalled the message.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

import java.util.List;

/** What is left of a recalled message: "you / name / the admin recalled a message". */
public class RecallNotificationMessageItemProvider extends BaseNotificationMessageItemProvider<RecallNotificationMessage> {

    @Override
    protected int getItemChildLayoutId(int viewType) {
        return R.layout.rc_item_recall_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof RecallNotificationMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                RecallNotificationMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        holder.text(R.id.rc_msg, getInformation(holder.getContext(), content));
        // The re-edit view in the recall layout is hidden on each bind, so this row never offers
        // to put the text back.
        holder.visible(R.id.rc_edit, View.GONE);
    }

    /** Who recalled the message, as the notice says it. */
    protected String getInformation(Context context, RecallNotificationMessage content) {
        if (content == null) {
            return "";
        }
        // An admin recall wins over any operator ID and names nobody.
        if (content.isAdmin()) {
            return context.getString(R.string.rc_admin_recalled_a_message);
        }
        String operatorId = content.getOperatorId();
        // An empty operator ID skips the current-user check; if the current user ID is null,
        // equals is simply false.
        if (!TextUtils.isEmpty(operatorId) && operatorId.equals(RongIMClient.getInstance().getCurrentUserId())) {
            return context.getString(R.string.rc_item_you) + context.getString(R.string.rc_recalled_a_message);
        }
        // The cached name is used when it is there and non-empty; otherwise the raw operator ID is
        // shown, for example "u1" when the cache has no name for it. With no operator ID at all,
        // the name is empty.
        UserInfo userInfo = TextUtils.isEmpty(operatorId) ? null : UserDataCacheManager.getInstance().getUserInfo(operatorId);
        String name = userInfo != null && !TextUtils.isEmpty(userInfo.getName()) ? userInfo.getName() : operatorId;
        return context.getString(R.string.rc_user_recalled_message, name == null ? "" : name);
    }

    @Override
    public Spannable getSummarySpannable(Context context, RecallNotificationMessage content) {
        // Summary and row share getInformation, so the list line reads exactly like the notice.
        return new SpannableString(getInformation(context, content));
    }
}
