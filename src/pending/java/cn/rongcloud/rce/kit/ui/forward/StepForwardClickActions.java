/*
 * Toolbar action for multi-selected messages in a conversation that forwards them one by one
 * rather than merged. onClick checks the host activity, then startSelectConversationActivity
 * filters the checked messages through ForwardManager, and handleMessages drops messages that
 * cannot be forwarded and rewrites group notices and public-service rich content into plain
 * forwardable messages. The result goes into the fragment's select intent, which is started from
 * the ConversationFragment so its onActivityResult receives FORWARD_RECALL_BACK.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.common.RLog;
import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UnknownMessage;
import io.rong.message.FileMessage;
import io.rong.message.PublicServiceMultiRichContentMessage;
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class StepForwardClickActions implements IClickActions {
    private static final String TAG = StepForwardClickActions.class.getSimpleName();
    private Context context;

    @Override
    public Drawable obtainDrawable(Context context) {
        this.context = context;
        return context.getResources().getDrawable(R.drawable.rce_ic_multi_step_forward);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_forward_step);
    }

    @Override
    public void onClick(Fragment fragment) {
        // The fragment must be a ConversationFragment; the cast in startSelectConversationActivity
        // throws otherwise.
        startForward(fragment);
    }


    /**
     * Wraps one rich content item as a new RichContentMessage addressed to the source message's
     * conversation, copying title, digest, image URL and URL.
     */
    private Message getRichContentMessage(RichContentItem itemMessage,Message srcMessage){
        RichContentMessage content = RichContentMessage.obtain(itemMessage.getTitle(), itemMessage.getDigest(), itemMessage.getImageUrl(),itemMessage.getUrl());
        return Message.obtain(srcMessage.getTargetId(), srcMessage.getConversationType(), content);
    }


    private void startForward(Fragment fragment) {

        Activity activity = fragment.getActivity();
        /**
         * 1、获取消息对象
         * 2、跳转到选择会话页面
         */
        if (activity == null || activity.isFinishing()) {
            RLog.e(TAG, "onClick activity is null or finishing.");
            return;
        }
        // Index 0 goes both to the ForwardManager filter and into the intent as COMBINE_INDEX.
        startSelectConversationActivity(fragment, 0);
    }

    private void startSelectConversationActivity(Fragment fragment, int index) {
        ConversationFragment conversationFragment = (ConversationFragment) fragment;
        List<Message> messages = io.rong.imkit.utils.ForwardManager.filterMessagesList(fragment.getContext(), conversationFragment.getCheckedMessages(), index);
        // If the filter leaves nothing, no screen opens and the multi-select state is not reset.
        if (messages.size() == 0) {
            return;
        }
        /**
         * 逐条转发，只需要筛选，不需要进行信息的合并统计
         */
        ArrayList<Message> transformMessage = handleMessages(messages);
        Intent intent = conversationFragment.getSelectIntentForForward();
        intent.putParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST,transformMessage);
        intent.putExtra(ForwardConst.SINGLE_FORWARD, false);//逐条转发
        intent.putExtra(ForwardConst.COMBINE_INDEX, index);
        // The result is delivered to the ConversationFragment, not to the activity.
        conversationFragment.startActivityForResult(intent, IntentRequestCode.FORWARD_RECALL_BACK);
        // Multi-select mode is left right after the selection screen is launched.
        conversationFragment.resetMoreActionState();
    }

    /**
     * 判断是否支持逐条转发
     *
     * @param message 选中消息
     * @return 是否支持逐条转发
     */
    private boolean allowForward(Message message) {
        // A null message or null content falls through to the final return true.
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null) {
                boolean isDestructMessage = messageContent.isDestruct();
                // The rejection checks come first, so a destructing file message is rejected even
                // when it has a URL.
                if (messageContent instanceof VoiceMessage
                        || messageContent instanceof ZJCallSTerminateMessage
                        || messageContent instanceof UnknownMessage
                        || message.getObjectName().equals("RC:MACEMsg")
                        || message.getSentStatus() == Message.SentStatus.FAILED
                        || message.getSentStatus() == Message.SentStatus.CANCELED
                        || isDestructMessage) {
                    return false;
                } else if (messageContent instanceof FileMessage) {
                    // A file message qualifies only when its file URL is non-null.
                    return ((FileMessage) messageContent).getFileUrl() != null;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * The output can be longer or shorter than the input. Example: [group notice, multi-article
     * message with 3 items, voice] gives 4 messages: one text message and three rich content
     * messages, with the voice message dropped.
     */
    private ArrayList<Message> handleMessages(List<Message> messages){
        ArrayList<Message> forwardMessages = new ArrayList<>();

        for (Message message:messages) {
            if(allowForward(message)) {
                if (message.getContent() instanceof GroupNoticeMessage){
                    // A group notice is forwarded as a plain TextMessage carrying the notice text
                    // in the same conversation.
                    TextMessage textMessage = TextMessage.obtain(((GroupNoticeMessage) message.getContent()).getContent());
                    Message message1 = Message.obtain(message.getTargetId(), message.getConversationType(), textMessage);
                    forwardMessages.add(message1);
                } else  if (message.getContent() instanceof PublicServiceRichContentMessage) {
                    // A single-article message with a null item adds nothing.
                    if (((PublicServiceRichContentMessage) message.getContent()).getMessage() != null) {
                        RichContentItem itemMessage = ((PublicServiceRichContentMessage) message.getContent()).getMessage();
                        if(itemMessage!=null){
                            forwardMessages.add(getRichContentMessage(itemMessage,message));
                        }
                    }
                } else if (message.getContent() instanceof PublicServiceMultiRichContentMessage) {
                    PublicServiceMultiRichContentMessage publicServiceMultiRichContentMessage = (PublicServiceMultiRichContentMessage)message.getContent();
                    if(publicServiceMultiRichContentMessage != null){
                        ArrayList<RichContentItem> articlesItems = publicServiceMultiRichContentMessage.getMessages();
                        if(articlesItems !=null){
                            // Each non-null article becomes its own message, in list order; null
                            // items are skipped.
                            for(RichContentItem itemMessage :articlesItems){
                                if(itemMessage !=null) {
                                    forwardMessages.add(getRichContentMessage(itemMessage,message));
                                }
                            }
                        }

                    }
                }else {
                    // Other allowed messages are forwarded as the original objects.
                    forwardMessages.add(message);
                }
            } else {
                // Skips a disallowed message and keeps the rest. For example, [text, voice, text]
                // forwards both texts.
                continue;
            }
        }
        return forwardMessages;
    }
}
