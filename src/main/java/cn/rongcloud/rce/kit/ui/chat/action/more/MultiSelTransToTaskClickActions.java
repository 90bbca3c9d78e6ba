/*
 * Implements a multi-select action that turns the selected chat messages into a new task. On
 * click, each selected message is checked against the task rules. If all fail, the user is told
 * and edit mode ends; if only some fail, the user may continue with the allowed ones; otherwise
 * all of them are used. The chosen messages' UIDs are joined with commas and handed to
 * TaskActivity, after which edit mode is left and a click event is reported through RadarUtils.
 */
package cn.rongcloud.rce.kit.ui.chat.action.more;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import cn.rongcloud.rce.kit.ui.task.TaskModuleManager;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.List;

public class MultiSelTransToTaskClickActions implements IClickActions {

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_multi_task);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_more_click_task);
    }

    @Override
    public boolean filter(UiMessage message) {
        return false;
    }

    @Override
    public void onClick(Fragment curFragment) {
        // A detached fragment cannot show dialogs or start an activity, so the click is ignored.
        if (!curFragment.isAdded()) {
            return;
        }
        // The cast assumes the hosting fragment is a ConversationFragment.
        filterMessage(curFragment, ((ConversationFragment) curFragment).getSelectedUiMessages());
    }


    /**
     * Builds a comma-separated UID list: three messages with UIDs a, b and c give "a,b,c", and a
     * single message gives just its UID. A null or empty list does nothing, so edit mode stays on.
     */
    private void createTaskByMessages(Fragment curFragment, List<Message> list) {
        if (list != null && list.size() > 0) {
            String uids = "";
            if (list.size() == 1) {
                uids = list.get(0).getUId();
            } else {
                for (int i = 0; i < list.size(); i++) {
                    uids += list.get(i).getUId();
                    if (i != list.size() - 1) {
                        uids += ",";
                    }
                }
            }
            TaskActivity.createTask(curFragment.getActivity(), TaskActivity.class, uids);
            ((ConversationFragment) curFragment).quitEditMode();
            RadarUtils.getInstance().onEventVersion2("click_message"
                    , "more", "transToTask");
        }
    }

    /**
     * Partitions the selection with allowCreateTask and picks one of three outcomes. An empty
     * selection reaches createTaskByMessages, which ignores it.
     */
    private void filterMessage(final Fragment curFragment, final List<Message> list) {
        List<Message> listAllow = new ArrayList<>();
        List<Message> listForbidden = new ArrayList<>();
        for (Message message : list) {
            if (allowCreateTask(message)) {
                listAllow.add(message);
            } else {
                listForbidden.add(message);
            }
        }
        // Every message is forbidden, so an alert is shown and either button leaves edit mode.
        if (listForbidden.size() > 0 && listForbidden.size() == list.size()) {
            DialogUtils.alert(curFragment.getContext(), "",
                    curFragment.getString(R.string.qf_txt_dialog_create_task_forbid),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            ((ConversationFragment) curFragment).quitEditMode();
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            ((ConversationFragment) curFragment).quitEditMode();
                        }
                    }
            ).show();
            return;
        }
        // Some messages are forbidden. Confirming creates the task from the allowed messages only,
        // and cancelling keeps edit mode. For example, 4 selected with 1 failed send creates a
        // task from the other 3.
        if (listForbidden.size() > 0 && listForbidden.size() < list.size()) {
            DialogUtils.confirm(curFragment.getContext(), "",
                    curFragment.getString(R.string.qf_txt_dialog_create_task_filter),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            createTaskByMessages(curFragment, listAllow);
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }
            ).show();
            return;
        }
        // No message is forbidden, so the full selection is used.
        createTaskByMessages(curFragment, list);
    }

    /**
     * A message is allowed only if it is not failed, canceled or still sending, and
     * TaskModuleManager accepts its content type's MessageTag value. It must also not be in a
     * public-service or encrypted conversation, and must not be burn-after-reading. Finally, it
     * must not be a file message whose sent time makes TimeUtil.isBeforeTimeDuration true.
     */
    private boolean allowCreateTask(Message message) {
        boolean statusNotFailed = message.getSentStatus() != Message.SentStatus.FAILED;
        boolean isPublicService = message.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) ||
                message.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE);
        boolean isEncrypted = message.getConversationType().equals(Conversation.ConversationType.ENCRYPTED);
        // getAnnotation returns null for content classes without @MessageTag, and calling value()
        // on that would throw NullPointerException.
        MessageTag messageTag =
                message.getContent().getClass().getAnnotation(MessageTag.class);
        boolean isAllowCombinedTag = TaskModuleManager.getInstance().allowTaskForCombine(messageTag.value());
        boolean isBurn = message.getContent().isDestruct();
        boolean isCanceled = message.getSentStatus() == Message.SentStatus.CANCELED;
        boolean isSending = message.getSentStatus() == Message.SentStatus.SENDING;
        boolean isBeforeDuration = TimeUtil.isBeforeTimeDuration(message.getSentTime());
        boolean isFileMessage = message.getContent() instanceof FileMessage;
        return statusNotFailed && isAllowCombinedTag && !isPublicService
                && !isEncrypted && !isBurn && !isCanceled
                && !isSending && !(isFileMessage && isBeforeDuration);
    }
}
