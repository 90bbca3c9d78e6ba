/*
 * Supplies the delete button for a conversation's multi-select mode: its icon, its label, and a
 * click that asks for confirmation before deleting the checked messages. The fragment passed to
 * onClick is cast to ConversationFragment, both to read the selection and to reset the selection
 * state after deletion.
 */
package cn.rongcloud.rce.kit.ui.file;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Message;

import java.util.List;

public class RceDeleteClickActions implements IClickActions {

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_ic_multi_delete);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(cn.rongcloud.rce.kit.R.string.rce_more_click_delete);
    }

    @Override
    public void onClick(final Fragment curFragment) {
        // When no message is checked, nothing happens and no dialog appears.
        final List<Message> messages = ((ConversationFragment) curFragment).getCheckedMessages();
        if (messages != null && messages.size() > 0) {
            final PromptDialog promptDialog = PromptDialog.newInstance(curFragment.getContext(), "", curFragment.getString(cn.rongcloud.rce.kit.R.string.rce_delete_message_hint));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // Copies each checked message's id into an array in selection order. The batch
                    // delete is then called with a null callback, and the fragment's more-action
                    // state is reset.
                    int[] messageIds = new int[messages.size()];
                    for (int i = 0; i < messages.size(); i++) {
                        messageIds[i] = messages.get(i).getMessageId();
                    }
                    RongIM.getInstance().deleteMessages(messageIds, null);
                    ((ConversationFragment) curFragment).resetMoreActionState();
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            promptDialog.show();
        }
    }
}
