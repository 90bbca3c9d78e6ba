/*
 * Renders text messages whose extra JSON has source "APPROVAL" as a centered card with no bubble.
 * The card always shows the fixed rce_worknotice_approval string instead of the message text, and
 * the same string is the summary. Bind sizes the content width by conversation type, disables the
 * long-press on rc_content, and then sets the text. Taps do nothing.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.List;

public class RceOldWorkNoticeApprovalItemProvider extends BaseMessageItemProvider<TextMessage> {
    private static final String TAG = "RceOldWorkNoticeApprovalItemProvider";

    public RceOldWorkNoticeApprovalItemProvider() {
        mConfig.showReadState = true;
        mConfig.centerInHorizontal = true;
        mConfig.showContentBubble = false;
    }

    /**
     * Ignores the message body; every matching message shows the same string.
     */
    private void processText(Context context, final int position, final TextMessage data, RecyclerViewHolder holder) {
        holder.text(R.id.tv_text, R.string.rce_worknotice_approval);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rce_item_worknotice_approval_text_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder, final TextMessage content, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        LinearLayout llyContent = holder.findViewById(R.id.lly_content);
        if (llyContent != null) {
            // Group chats, or any chat with portraits shown, get a fixed 250dp width. Private
            // chats without portraits span the screen width minus 48dp. Example: at a density of 2
            // on a 1080px screen, that is 500px versus 1080 - 96 = 984px.
            if (uiMessage.getConversationType() != Conversation.ConversationType.PRIVATE || mConfig.showPortrait) {
                int minWidth = RongUtils.dip2px(250);
                llyContent.setLayoutParams(new FrameLayout.LayoutParams(minWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                int minWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(48);
                llyContent.setLayoutParams(new FrameLayout.LayoutParams(minWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // Returning true consumes the long-press, so these cards get no message long-press menu.
        parentHolder.findViewById(io.rong.imkit.R.id.rc_content).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        processText(holder.getContext(), position, content, holder);
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        // Only a TextMessage with non-empty extra can match, and it must parse to a WorkNoticeInfo
        // whose source equals "APPROVAL". Example: {"source":"APPROVAL"} matches. Malformed JSON
        // is caught and gives false. A JSON null parses to null, and reading source then throws a
        // NullPointerException, which is also caught and gives false.
        if (messageContent instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) messageContent;
            String extra = textMessage.getExtra();
            if (!TextUtils.isEmpty(extra)) {
                WorkNoticeInfo mCurrentWorkNoticeInfo;
                try {
                    Gson gson = new Gson();
                    mCurrentWorkNoticeInfo = gson.fromJson(extra, WorkNoticeInfo.class);
                    return TextUtils.equals(mCurrentWorkNoticeInfo.source, "APPROVAL");
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", "RceOldWorkNoticeApprovalItemProvider", e.getMessage());
                    return false;
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", "RceOldWorkNoticeApprovalItemProvider", e.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage content) {
        String digest = context.getString(R.string.rce_worknotice_approval);
        return new SpannableString(digest);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, TextMessage content, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Returns false, so the click is not reported as handled.
        return false;
    }
}
