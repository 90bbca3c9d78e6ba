/*
 * Supplies the forward entry of a conversation's more-actions menu: its icon, its label and the
 * click that starts forwarding. A click first checks that the fragment is attached and its
 * activity alive, then shows a two-button bottom dialog, and the tapped index, 0 or 1, is passed
 * on as the combine index. The ConversationFragment's selected messages are filtered by
 * ForwardManager with that index, cleaned by handleMessages, and handed to ForwardActivity, which
 * is started for a result delivered back to the fragment.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.feature.forward.ForwardManager;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.FileMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class ForwardClickActions implements IClickActions {
    private static final String TAG = "ForwardClickActions";

    public ForwardClickActions() {
    }

    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_multi_step_forward);
    }

    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_more_click_forward);
    }

    public void onClick(Fragment currentFragment) {
        this.startForward(currentFragment);
    }

    /**
     * Returns false for every message, whatever its type.
     */
    public boolean filter(UiMessage message) {
        return false;
    }

    /**
     * Builds a standalone rich-content message from one item's title, digest, image URL and link,
     * addressed to the same target and conversation type as the source message.
     */
    private Message getRichContentMessage(RichContentItem item, Message message) {
        RichContentMessage richContent = RichContentMessage.obtain(item.getTitle(), item.getDigest(), item.getImageUrl(), item.getUrl());
        return Message.obtain(message.getTargetId(), message.getConversationType(), richContent);
    }

    private void startForward(Fragment currentFragment) {
        // A detached fragment has no activity to host the dialog, so the click is dropped without
        // logging.
        if (!currentFragment.isAdded()) {
            return;
        }

        Activity activity = currentFragment.getActivity();

        if (activity == null || activity.isFinishing()) {
            SLog.e("Teams-Log", TAG, "onClick activity is null or finishing.");
            return;
        }

        // Button order sets the index the listener receives: the step label is index 0 and the
        // combine label is index 1.
        List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
        buttonInfoList.add(
            new BottomMenuDialogNew.ButtonInfo(0, BaseApplication.getContext().getString(R.string.rce_forward_step)));
        buttonInfoList.add(new BottomMenuDialogNew.ButtonInfo(0,
            BaseApplication.getContext().getString(R.string.rce_forward_combine)));
        final BottomMenuDialogNew bottomDialog =
            new BottomMenuDialogNew(activity, buttonInfoList, new BottomMenuDialogNew.BottomDialogListener() {
                @Override
                public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int index) {
                    // Any index other than 0 or 1 does nothing.
                    if (index == 0) {
                        startSelectConversationActivity(currentFragment, 0);
                    } else if (index == 1) {
                        startSelectConversationActivity(currentFragment, 1);
                    }
                }

                @Override
                public void dismiss() {

                }
            });
        bottomDialog.show();
    }

    private void startSelectConversationActivity(Fragment currentFragment, int combineIndex) {
        // The fragment must be a ConversationFragment, since that is where the selected messages
        // come from; any other fragment throws ClassCastException here.
        ConversationFragment conversationFragment = (ConversationFragment) currentFragment;
        List<UiMessage> selectedUiMessages = conversationFragment.getSelectedUiMessages();

        // The ForwardManager filter runs first, then handleMessages drops and converts messages,
        // so the list passed on can be shorter than the selection, or longer when a multi-item
        // rich message expands.
        List<Message> messageList = ForwardManager.filterMessagesList(
            currentFragment.getContext(), selectedUiMessages, combineIndex);
        ArrayList<Message> forwardList = handleMessages(messageList);

        Intent intent =
            new Intent(conversationFragment.getActivity(), ForwardActivity.class);
        intent.putParcelableArrayListExtra(
            CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, forwardList);
        // Marks this as a multi-message forward and passes the dialog choice through unchanged.
        intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, false);
        intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, combineIndex);
        // The result is delivered to the fragment's onActivityResult under FORWARD_RECALL_BACK.
        currentFragment.startActivityForResult(intent, IntentRequestCode.FORWARD_RECALL_BACK);
    }

    /**
     * A null message or null content counts as forwardable. Voice and ZJCallSTerminateMessage
     * content, the RC:MACEMsg object name, FAILED or CANCELED sent status and destruct content are
     * rejected; file messages pass only with a non-null file URL; everything else passes.
     */
    private boolean allowForward(Message message) {
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null) {
                boolean isDestruct = messageContent.isDestruct();
                if (messageContent instanceof VoiceMessage || messageContent instanceof ZJCallSTerminateMessage || message.getObjectName().equals("RC:MACEMsg") || message.getSentStatus() == Message.SentStatus.FAILED || message.getSentStatus() == Message.SentStatus.CANCELED || isDestruct) {
                    return false;
                }
                //文件消息，暂时还未上传成功，不能转发
                if (messageContent instanceof FileMessage) {
                    FileMessage msg = (FileMessage) messageContent;
                    return msg.getFileUrl() != null;
                }
            }
        }

        return true;
    }

    /**
     * Keeps input order. A group notice becomes a TextMessage of its text, a public-service rich
     * message becomes one RichContentMessage, a multi rich message becomes one per non-null item,
     * so three items give three messages, and any other allowed message is passed on unchanged.
     */
    private ArrayList<Message> handleMessages(List<Message> messageList) {
        ArrayList<Message> forwardMessages = new ArrayList<>();

        for (Message tmp : messageList) {
            // skips a message that cannot be forwarded
            if (!allowForward(tmp)) {
                continue;
            }
            if (tmp.getContent() instanceof GroupNoticeMessage) {
                // group notices are forwarded as plain text
                TextMessage textMessage =
                    TextMessage.obtain(((GroupNoticeMessage) tmp.getContent()).getContent());
                forwardMessages.add(
                    Message.obtain(tmp.getTargetId(), tmp.getConversationType(), textMessage));
            } else if (tmp.getContent() instanceof PublicServiceRichContentMessage) {
                // A rich message without an item is dropped and adds nothing.
                if (((PublicServiceRichContentMessage) tmp.getContent()).getMessage() != null) {
                    RichContentItem item =
                        ((PublicServiceRichContentMessage) tmp.getContent()).getMessage();
                    if (item != null) {
                        forwardMessages.add(this.getRichContentMessage(item, tmp));
                    }
                }
            } else if (tmp.getContent() instanceof PublicServiceMultiRichContentMessage) {
                PublicServiceMultiRichContentMessage messages =
                    (PublicServiceMultiRichContentMessage) tmp.getContent();
                if (messages != null) {
                    ArrayList<RichContentItem> richContentItems = messages.getMessages();
                    if (richContentItems != null) {
                        for (RichContentItem item : richContentItems) {
                            if (item != null) {
                                forwardMessages.add(this.getRichContentMessage(item, tmp));
                            }
                        }
                    }
                }
            } else {
                forwardMessages.add(tmp);
            }
        }
        return forwardMessages;
    }
}
