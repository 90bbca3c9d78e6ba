/*
 * Reuses the multi-picture preview to show at most one item taken from the launching intent, and
 * turns off its load-more and more-item hooks. onResolveData reads the message extra and, for a
 * quoted message, switches to the quoted content. It then builds a new Message around image, GIF
 * or sight content, keeping the original target id and conversation type.
 */
package io.rong.picture.preview;

import android.content.Intent;

import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.message.ReferenceMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

import java.util.ArrayList;

public class SinglePicturePreviewActivity extends MultiPicturePreviewActivity {

    @Override
    protected ArrayList<Message> onResolveData() {
        Intent intent = getIntent();
        ArrayList<Message> messages = new ArrayList<>();
        if (intent != null) {
            // Requires the message extra to be present, since its fields are read right away.
            Message message = intent.getParcelableExtra(CommonConstant.ConversationConst.MESSAGE);
            String targetId = message.getTargetId();
            Conversation.ConversationType type = message.getConversationType();
            MessageContent content = message.getContent();
            // For a quoted message the preview shows the quoted content, not the quoting message.
            if (content instanceof ReferenceMessage) {
                MessageContent referenceContent = ((ReferenceMessage) message.getContent()).getReferenceContent();
                return getImages(targetId, type, referenceContent);
            } else {
                return getImages(targetId, type, content);
            }
        }
        // Reached only when there is no intent. The empty list leaves nothing to preview.
        return messages;
    }

    /**
     * Returns a one-element list for image, GIF or sight content, and an empty list for any other
     * content, including null.
     */
    private ArrayList<Message> getImages(String targetId, Conversation.ConversationType type, MessageContent content) {
        ArrayList<Message> messages = new ArrayList<>();
        if (content instanceof ImageMessage) {
            Message imageMsg = Message.obtain(targetId, type, (ImageMessage) content);
            messages.add(imageMsg);
        } else if (content instanceof GIFMessage) {
            Message gifMsg = Message.obtain(targetId, type, (GIFMessage) content);
            messages.add(gifMsg);
        } else if (content instanceof SightMessage) {
            Message sightMsg = Message.obtain(targetId, type, (SightMessage) content);
            messages.add(sightMsg);
        }
        return messages;
    }

    @Override
    protected boolean autoLoadMore() {
        return false;
    }

    @Override
    protected boolean isMoreShow() {
        return false;
    }
}
