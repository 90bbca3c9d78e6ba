/*
 * Adds a combined-forward entry to the conversation's more-actions panel and, on tap, forwards the
 * messages selected in a ConversationFragment as one combined item. onClick calls startForward,
 * which checks the host activity. It then calls startSelectConversationActivity, which filters the
 * selection with ForwardManager in mode 1 and may ask the user to confirm dropping unsupported
 * messages. handleMessages then rewrites group notices and public-service rich content, and
 * ForwardActivity is started for a result. Edit mode is left after a launch, or when nothing is
 * left to forward.
 */
package cn.rongcloud.rce.kit.ui.chat.action.more;

import cn.rongcloud.common.IntentRequestCode;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.feature.forward.ForwardManager;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Message;
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class MultiSelForwardCombineClickActions implements IClickActions {

    /**
     * Log tag for the error that startForward writes when the host activity is missing or
     * finishing.
     */
    private static final String TAG = MultiSelForwardCombineClickActions.class.getSimpleName();

    @Override
    public Drawable obtainDrawable(final Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_multi_combine_forward);
    }

    @Override
    public String obtainDrawableText(final Context context) {
        return context.getResources().getString(R.string.rce_more_click_forward_combine);
    }

    @Override
    public void onClick(final Fragment currentFragment) {
        // Ignores taps once the fragment is no longer attached to its activity, so the forwarding
        // steps never run against a detached fragment.
        if(!currentFragment.isAdded()) {
            return;
        }
        startForward(currentFragment);
    }

    @Override
    public boolean filter(final UiMessage message) {
        // Returns false for every message, whatever its content type.
        return false;
    }

    /**
     * Builds a new RichContentMessage from the item's title, digest, image URL and link. It wraps
     * that in a fresh Message that takes only the target id and conversation type from the
     * original, so the copy goes to the same conversation.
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

            // mode 1: combined forward
            startSelectConversationActivity(currentFragment, 1);

            // Exits edit mode here only if the fragment has been detached by now. While it stays
            // attached, edit mode is handled inside startSelectConversationActivity, where it is
            // left on launch and kept when the dialog is cancelled.
            if (currentFragment instanceof ConversationFragment && !currentFragment.isAdded()) {
                ((ConversationFragment) currentFragment).quitEditMode();
            }

        } else {
            SLog.e("Teams-Log", TAG, "onClick activity is null or finishing.");
        }
    }

    /**
     * Precondition: the fragment must be a ConversationFragment, because the cast below is
     * unchecked. The mode value picks the filtering done by ForwardManager and is also sent to
     * ForwardActivity as COMBINE_INDEX.
     */
    private void startSelectConversationActivity(final Fragment currentFragment, int mode) {
        if (!currentFragment.isAdded()) {
            return;
        }
        ConversationFragment conversationFragment = (ConversationFragment) currentFragment;
        // Turns the fragment's selected UiMessages into the list of Messages ForwardManager
        // accepts for this mode.
        List<Message> forwardMessagesList = ForwardManager.filterMessagesList(currentFragment.getContext(), conversationFragment.getSelectedUiMessages(), mode);
        // The disallowed list is read right after filtering. A non-empty list means part of the
        // selection cannot be forwarded, and the user is told before anything is sent.
        if (ForwardManager.getDisAllowedforwardMessagesList().size() > 0) {
            // Every selected message was rejected: show a toast, leave edit mode and stop without
            // opening ForwardActivity.
            if (forwardMessagesList.size() == 0) {
                ToastUtil.showToast(BaseApplication.getContext().getString(R.string.rce_selected_message_type_not_support_forwarding));
                conversationFragment.quitEditMode();
                return;
            }
            // Confirmation dialog with an empty title, explaining that unsupported messages will
            // be left out. Its positive button forwards the rest.
            DialogUtils.confirm(conversationFragment.getActivity(),
                    "",
                    BaseApplication.getContext().getString(R.string.rce_contains_message_type_that_not_support_forwarding_should_filtered_and_send),
                    BaseApplication.getContext().getString(R.string.rc_favorites_ignore_forbid_hint),
                    BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_cancel),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {

                            // The captured filtered list is converted only when the user confirms,
                            // so cancelling does no work.
                            ArrayList<Message> finalMessageList = handleMessages(forwardMessagesList);

                            Intent intent = new Intent(conversationFragment.getContext(), ForwardActivity.class);
                            intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, finalMessageList);
                            intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, false);
                            intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, mode);
                            // FORWARD_RECALL_BACK is the request code under which the fragment
                            // receives ForwardActivity's result.
                            conversationFragment.startActivityForResult(intent, IntentRequestCode.FORWARD_RECALL_BACK);
                            conversationFragment.quitEditMode();
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }).show();
        } else {
            // Nothing was disallowed but nothing passed either, for example an empty selection.
            // Edit mode is left silently, with no toast.
            if (forwardMessagesList.size() == 0) {
                conversationFragment.quitEditMode();
                return;
            }
            // Same launch as the confirmed path, without asking first.
            ArrayList<Message> finalMessageList = handleMessages(forwardMessagesList);

            Intent intent = new Intent(conversationFragment.getContext(), ForwardActivity.class);
            intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST, finalMessageList);
            intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, false);
            intent.putExtra(CommonConstant.ForwardConst.COMBINE_INDEX, mode);
            conversationFragment.startActivityForResult(intent, IntentRequestCode.FORWARD_RECALL_BACK);
            conversationFragment.quitEditMode();
        }
    }

    /**
     * Builds the list sent to ForwardActivity, in the original order. Example: a group notice, a
     * multi rich-content message with three items where one is null, and a text message give one
     * text, two rich-content messages and the original text message, four in all.
     */
    private ArrayList<Message> handleMessages(List<Message> messageList) {
        ArrayList<Message> finalMessageList = new ArrayList<>();
        for (Message oldMessage : messageList) {
            // A group notice is forwarded as a plain TextMessage with the notice's text, in the
            // same conversation.
            if (oldMessage.getContent() instanceof GroupNoticeMessage) {
                TextMessage msg = TextMessage.obtain(((GroupNoticeMessage) oldMessage.getContent()).getContent());
                finalMessageList.add(Message.obtain(oldMessage.getTargetId(), oldMessage.getConversationType(), msg));
            } else if (oldMessage.getContent() instanceof PublicServiceRichContentMessage) {
                // A single public-service article becomes one RichContentMessage. A null item
                // drops the whole message from the list.
                if (((PublicServiceRichContentMessage) oldMessage.getContent()).getMessage() != null) {
                    RichContentItem message = ((PublicServiceRichContentMessage) oldMessage.getContent()).getMessage();
                    if (message != null) {
                        Message newMsg = getRichContentMessage(message, oldMessage);
                        finalMessageList.add(newMsg);
                    }
                }
            } else if (oldMessage.getContent() instanceof PublicServiceMultiRichContentMessage) {
                // A multi-article message becomes one RichContentMessage per non-null item. A null
                // item list adds nothing.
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
                // Any other content is passed on as the same Message object, unchanged.
                finalMessageList.add(oldMessage);
            }
        }

        return finalMessageList;
    }
}
