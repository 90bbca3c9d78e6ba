/*
 * Handles the "combine forward" action when several messages are checked. After checking that the
 * host activity is alive, it filters the checked messages through ForwardManager with combine
 * index 1. It rewrites group notices as text messages and public-service rich content as one
 * RichContentMessage per item. It then launches the conversation picker, passing the rewritten
 * list, a "not single forward" flag and the index as intent extras. The picker result returns to
 * the ConversationFragment under request code 0x53.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.common.RLog;
import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.utils.ForwardManager;
import io.rong.imlib.model.Message;
import io.rong.message.PublicServiceMultiRichContentMessage;
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class CombineForwardClickActions implements IClickActions {
    private static final String TAG = CombineForwardClickActions.class.getSimpleName();
    private Context context;
    @Override
    public Drawable obtainDrawable(Context context) {
        this.context = context;
        return context.getResources().getDrawable(R.drawable.rce_ic_multi_combine_forward);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_more_click_forward_combine);
    }

    @Override
    public void onClick(Fragment fragment) {
        startForward(fragment);
    }

    /**
     * The new message gets only the source's target id and conversation type, plus a
     * RichContentMessage built from the item's title, digest, image URL and URL.
     */
    private Message getRichContentMessage(RichContentItem richItem, Message message){
        RichContentMessage richContentMessage = RichContentMessage.obtain(
                richItem.getTitle(),
                richItem.getDigest(),
                richItem.getImageUrl(),
                richItem.getUrl());
        return  Message.obtain(message.getTargetId(), message.getConversationType(), richContentMessage);

    }

    private void startForward(Fragment fragment) {

        Activity activity = fragment.getActivity();

        // Stops before touching the fragment's messages when there is no live activity to launch
        // the picker from.
        if (activity == null || activity.isFinishing()) {
            RLog.e(TAG, "onClick activity is null or finishing.");
            return;
        }
        // Index 1 is passed both to the filter and to the picker intent, so both see the same
        // combine mode.
        startSelectConversationActivity(fragment, 1);
    }

    private void startSelectConversationActivity(Fragment currentFragment, int index) {
        ConversationFragment fragment = (ConversationFragment) currentFragment;
        List<Message> msgList = ForwardManager.filterMessagesList(currentFragment.getContext(), fragment.getCheckedMessages(), index);
        // If filtering leaves nothing, the method returns early, and multi-select state is not
        // reset on this path.
        if (msgList.size() == 0) {
            return;
        }
        ArrayList<Message> messages = handleMessages(msgList);
        Intent selectIntent = fragment.getSelectIntentForForward();
        selectIntent.putParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST, messages);
        selectIntent.putExtra(ForwardConst.SINGLE_FORWARD, false);
        selectIntent.putExtra(ForwardConst.COMBINE_INDEX, index);
        // Started from the fragment so that the result is delivered to the fragment rather than to
        // the activity.
        fragment.startActivityForResult(selectIntent, 0x53);
        fragment.resetMoreActionState();
    }

    //convert group notices and public service rich content into forwardable messages.
    private ArrayList<Message> handleMessages(List<Message> checkedMsgs) {
        // Order is kept, but the list can grow or shrink: a multi rich-content message with 3
        // non-null items becomes 3 messages, while null items, or a single rich-content message
        // without an item, add nothing.
        ArrayList<Message> messages = new ArrayList<>();
        for (Message msg : checkedMsgs) {
            if (msg.getContent() instanceof GroupNoticeMessage) {
                //群公告以文本消息转发。
                TextMessage textMessage = TextMessage.obtain(((GroupNoticeMessage) msg.getContent()).getContent());
                Message textMsg = Message.obtain(msg.getTargetId(), msg.getConversationType(), textMessage);
                messages.add(textMsg);
            } else if (msg.getContent() instanceof PublicServiceRichContentMessage) {
                if (((PublicServiceRichContentMessage) msg.getContent()).getMessage() != null) {
                    RichContentItem richItem = ((PublicServiceRichContentMessage) msg.getContent()).getMessage();
                    if (richItem != null) {
                        Message richContentMessage = getRichContentMessage(richItem, msg);
                        messages.add(richContentMessage);
                    }
                }
            } else if (msg.getContent() instanceof PublicServiceMultiRichContentMessage) {
                PublicServiceMultiRichContentMessage multiRichContentMsg = (PublicServiceMultiRichContentMessage) msg.getContent();
                if (multiRichContentMsg != null) {
                    ArrayList<RichContentItem> multiMsgs = multiRichContentMsg.getMessages();
                    if (multiMsgs != null) {
                        for (RichContentItem item : multiMsgs) {
                            if (item != null) {
                                Message richMessage = getRichContentMessage(item, msg);
                                messages.add(richMessage);
                            }
                        }
                    }
                }
            } else {
                // Any other content type is forwarded as the same Message object, unchanged.
                messages.add(msg);
            }
        }
        return messages;
    }



}
