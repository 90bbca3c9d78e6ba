/*
 * Multi-select delete action for a conversation screen. After a confirmation prompt it deletes
 * every selected message by id in one call, then leaves edit mode; an empty or null selection does
 * nothing.
 */
package cn.rongcloud.rce.kit.ui.chat.action.more;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.RongIM;
import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Message;

import java.util.List;

public class MultiSelDelMessageClickActions implements IClickActions {
    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_multi_delete);
    }

    @Override
    public boolean filter(UiMessage uiMessage) {
        return false;
    }

    @Override
    public void onClick(final Fragment curFragment) {
        // Skips work when the fragment is detached, since the cast, resources and dialog all need
        // a live fragment.
        if (curFragment.isAdded()) {
            final ConversationFragment fragment = (ConversationFragment) curFragment;

            final List<Message> messages = fragment.getSelectedUiMessages();
            if (messages == null || messages.size() <= 0) {
                return;
            }
            PromptDialog dialog = PromptDialog.newInstance(curFragment.getContext(),
                    "", curFragment.getString(R.string.rc_delete_message_hint));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // Ids are copied in selection order. For example, three selected messages give
                    // an int array of length 3.
                    int[] messageIds = new int[messages.size()];
                    for (int i = 0; i < messages.size(); i++) {
                        messageIds[i] = messages.get(i).getMessageId();
                    }
                    // The first message supplies the conversation type and target for the whole
                    // batch, so all selected messages are taken as belonging to one conversation.
                    Message message = messages.get(0);
                    RongIM.getInstance().deleteMessages(message.getConversationType(),message.getTargetId(), messageIds, null);
                    // Edit mode is left right after the delete request, without waiting for a
                    // result, because no callback is passed.
                    fragment.quitEditMode();
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            dialog.show();
        }
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_more_click_delete);
    }
}
