package io.rong.imkit.conversation.extension;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import io.rong.imkit.IMCenter;
import io.rong.imkit.feature.mention.IExtensionInterceptListener;
import io.rong.imkit.feature.reference.ReferenceManager;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.utils.OgUrlParserUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * Sends what was typed in a conversation's input. A text that is empty or only blanks is not
 * sent. While a message is being quoted, the text goes out as a reference message, without
 * asking the intercept listener. Otherwise the app's intercept listener may take the text over
 * (e.g. to send a link card), or the text goes out as a text message with its "@" mentions.
 */
public class RongExtensionViewModel extends AndroidViewModel {

    private Conversation.ConversationType conversationType;
    private String targetId;
    private EditText editText;

    public RongExtensionViewModel(@NonNull Application application) {
        super(application);
    }

    public void setAttachedInfo(Conversation.ConversationType conversationType, String targetId, EditText editText) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.editText = editText;
    }

    /** The send button (or an emoticon board's send key) was tapped. */
    public void onSendClick(View view) {
        if (editText == null || conversationType == null || TextUtils.isEmpty(targetId)) {
            return;
        }
        String text = editText.getText() == null ? "" : editText.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        ReferenceManager referenceManager = ReferenceManager.getInstance();
        if (referenceManager.isReferencing()) {
            ReferenceMessage reference = referenceManager.buildReferenceMessage(text);
            editText.setText("");
            referenceManager.hideReferenceView();
            if (reference != null) {
                send(Message.obtain(targetId, conversationType, reference));
            }
            return;
        }
        // The intercept listener sees the plain text first; the mentions stay with the input
        // until the text really goes out (the listener's own sending takes them then).
        IExtensionInterceptListener interceptor = RongExtensionManager.getInstance().getExtensionInterceptListener();
        if (interceptor != null
                && interceptor.onInterceptSendToggleClick(Message.obtain(targetId, conversationType, TextMessage.obtain(text)))) {
            editText.setText("");
            return;
        }
        TextMessage textMessage = OgUrlParserUtils.getAtTextMessage(text);
        editText.setText("");
        send(Message.obtain(targetId, conversationType, textMessage));
    }

    private void send(Message message) {
        IMCenter.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
    }
}
