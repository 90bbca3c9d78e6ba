/*
 * Adds a one-by-one forward entry to the conversation's more-actions panel and, on tap, forwards
 * the messages selected in a ConversationFragment as separate messages. startForward checks the
 * host activity, then calls startSelectConversationActivity with mode 0. That method filters the
 * selection through ForwardManager and may confirm dropping unsupported messages. It then calls
 * handleMessages, which applies a second local check, allowForward, before the same conversions as
 * the combined action, and launches ForwardActivity for a result. Edit mode is left once the
 * activity is started or when nothing could be forwarded.
 */
package cn.rongcloud.rce.kit.ui.chat.action.more;

import cn.rongcloud.common.IntentRequestCode;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.widget.PromptDialog;

import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.feature.forward.ForwardManager;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.FileMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class MultiSelForwardStepClickActions implements IClickActions {

    /**
     * Log tag for the error that startForward writes when the host activity is missing or
     * finishing.
     */
    private static final String TAG = MultiSelForwardStepClickActions.class.getSimpleName();

    @Override
    public Drawable obtainDrawable(final Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_multi_step_forward);
    }

    @Override
    public String obtainDrawableText(final Context context) {
        return context.getResources().getString(R.string.rce_more_click_forward_step);
    }

    @Override
    public void onClick(final Fragment currentFragment) {
        // No attachment check here. The activity check in startForward and the isAdded check in
        // startSelectConversationActivity guard the work instead.
        startForward(currentFragment);
    }

    @Override
    public boolean filter(final UiMessage message) {
        // Returns false for every message, whatever its content type.
        return false;
    }

    /**
     * Builds a RichContentMessage from the item's title, digest, image URL and link. It wraps that
     * in a new Message that takes only the target id and conversation type from the original.
     */
    private Message getRichContentMessage(final RichContentItem message, Message oldMessage) {
        RichContentMessage richContentMessage = RichContentMessage.obtain(message.getTitle(), message.getDigest(), message.getImageUrl(), message.getUrl());
        return Message.obtain(oldMessage.getTargetId(), oldMessage.getConversationType(), richContentMessage);
    }

    private void startForward(final Fragment currentFragment) {

        final Activity activity = currentFragment.getActivity();
        // Forwarding needs a live activity for the dialog and the intent; a null or finishing one
        // is only logged.
        if (activity != null && !activity.isFinishing()) {

            // mode 0: one-by-one forward
            startSelectConversationActivity(currentFragment, 0);

            // Exits edit mode here only if the fragment has been detached by now. While it stays
            // attached, edit mode is handled inside startSelectConversationActivity.
            if (currentFragment instanceof ConversationFragment && !currentFragment.isAdded()) {
                ((ConversationFragment) currentFragment).quitEditMode();
            }

        } else {
            SLog.e("Teams-Log", TAG, "onClick activity is null or finishing.");
        }
    }

    /**
     * Precondition: the fragment must be a ConversationFragment, because the cast below is
     * unchecked. The mode is used both for ForwardManager's filtering and as the COMBINE_INDEX
     * extra.
     */
    private void startSelectConversationActivity(final Fragment currentFragment, int mode) {
        if (!currentFragment.isAdded()) {
            return;
        }
        ConversationFragment conversationFragment = (ConversationFragment) currentFragment;
        // Keeps the selected messages ForwardManager allows for this mode.
        List<Message> forwardMessagesList = ForwardManager.filterMessagesList(currentFragment.getContext(), conversationFragment.getSelectedUiMessages(), mode);
        // Checked right after filtering. A non-empty disallowed list means the user is warned, and
        // asked to confirm when some messages remain.
        if (ForwardManager.getDisAllowedforwardMessagesList().size() > 0) {
            // Every selected message was rejected: show a toast, leave edit mode and stop.
            if (forwardMessagesList.size() == 0) {
                ToastUtil.showToast(BaseApplication.getContext().getString(R.string.rce_selected_message_type_not_support_forwarding));
                conversationFragment.quitEditMode();
                return;
            }
            // Confirmation dialog with an empty title. Its positive button forwards the remaining
            // messages, and the negative one does nothing.
            DialogUtils.confirm(currentFragment.getActivity(),
                    "",
                    BaseApplication.getContext().getString(R.string.rce_contains_message_type_that_not_support_forwarding_should_filtered_and_send),
                    BaseApplication.getContext().getString(R.string.rc_favorites_ignore_forbid_hint),
                    BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_cancel),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {

                            // Conversion, including the allowForward check, happens only after the
                            // user confirms.
                            ArrayList<Message> finalMessageList = handleMessages(forwardMessagesList);

                            Intent intent = new Intent(conversationFragment.getActivity(), ForwardActivity.class);
                            intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, finalMessageList);
                            intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, false);
                            intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, mode);
                            // FORWARD_RECALL_BACK is the request code the fragment's result
                            // handler receives when ForwardActivity finishes.
                            conversationFragment.startActivityForResult(intent, IntentRequestCode.FORWARD_RECALL_BACK);
                            conversationFragment.quitEditMode();
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }).show();
        } else {
            // No disallowed messages: the filtered list is converted and forwarded straight away,
            // with no dialog.
            ArrayList<Message> finalMessageList = handleMessages(forwardMessagesList);

            Intent intent = new Intent(conversationFragment.getActivity(), ForwardActivity.class);
            intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, finalMessageList);
            intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, false);
            intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, mode);
            conversationFragment.startActivityForResult(intent, IntentRequestCode.FORWARD_RECALL_BACK);
            conversationFragment.quitEditMode();
        }
    }

    /**
     * Second gate applied to each message before conversion. It returns false for voice messages,
     * ZJCallSTerminateMessage, UnknownMessage, the object name "RC:MACEMsg", sends that failed or
     * were cancelled, and destruct content. A file message passes only when its file URI is set. A
     * null message or null content returns true.
     */
    private boolean allowForward(Message message) {
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null) {
                // Destruct content is read first and joins the other rejection conditions in the
                // same test.
                boolean isDestruct = messageContent.isDestruct();
                if (messageContent instanceof VoiceMessage
                        || messageContent instanceof ZJCallSTerminateMessage
                        || messageContent instanceof UnknownMessage
                        || message.getObjectName().equals("RC:MACEMsg")
                        || (message.getSentStatus() == Message.SentStatus.FAILED || message.getSentStatus() == Message.SentStatus.CANCELED)
                        || isDestruct) {
                    return false;
                } else if (messageContent instanceof FileMessage){
                    // A file whose URI is null is rejected, so a file message without that URI is
                    // left out of the forwarded list.
                    Uri fileUrl = ((FileMessage) messageContent).getFileUrl();
                    if (fileUrl != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds the forwarded list in selection order, first skipping anything allowForward rejects.
     * Example: a text, a voice message and a file with no URI leave only the text.
     */
    private ArrayList<Message> handleMessages(List<Message> messageList) {
        ArrayList<Message> finalMessageList = new ArrayList<>();
        for (Message oldMessage : messageList) {
            if (!allowForward(oldMessage)) {
                continue;
            }
            // A group notice becomes a plain TextMessage carrying the notice text, in the same
            // conversation.
            if (oldMessage.getContent() instanceof GroupNoticeMessage) {
                TextMessage msg = TextMessage.obtain(((GroupNoticeMessage) oldMessage.getContent()).getContent());
                finalMessageList.add(Message.obtain(oldMessage.getTargetId(), oldMessage.getConversationType(), msg));
            } else if (oldMessage.getContent() instanceof PublicServiceRichContentMessage) {
                // A single public-service article becomes one RichContentMessage. A null item
                // drops the message.
                if (((PublicServiceRichContentMessage) oldMessage.getContent()).getMessage() != null) {
                    RichContentItem message = ((PublicServiceRichContentMessage) oldMessage.getContent()).getMessage();
                    if (message != null) {
                        Message newMsg = getRichContentMessage(message, oldMessage);
                        finalMessageList.add(newMsg);
                    }
                }
            } else if (oldMessage.getContent() instanceof PublicServiceMultiRichContentMessage) {
                // A multi-article message expands into one RichContentMessage per non-null item.
                // Two valid items give two forwarded messages.
                PublicServiceMultiRichContentMessage msg = (PublicServiceMultiRichContentMessage) oldMessage.getContent();
                if (msg != null) {
                    ArrayList<RichContentItem> messages = msg.getMessages();
                    if (messages != null) {
                        for (RichContentItem message : messages) {
                            if (message != null) {
                                Message newMsg = getRichContentMessage(message, oldMessage);
                                finalMessageList.add(newMsg);
                            }
                        }
                    }
                }
            } else {
                // Other accepted content is forwarded as the same Message object, unchanged.
                finalMessageList.add(oldMessage);
            }
        }

        return finalMessageList;
    }
}
