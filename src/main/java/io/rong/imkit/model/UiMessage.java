package io.rong.imkit.model;

import android.text.SpannableStringBuilder;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.UserInfo;

/**
 * A message as the message list shows it: the stored {@link Message} together with the state that only the
 * screen keeps (sending or download progress, the row's selection in multi-select mode, the sender's display
 * name and portrait, the spanned content, unread marks of article rows, the expanded speech-to-text result and
 * the assistant feedback). The message getters hand through to the wrapped message.
 */
public class UiMessage {

    /** What the row shows beside the content. */
    public static final class State {
        public static final int NORMAL = 0;
        /** Sending or downloading; {@link #getProgress()} tells how far. */
        public static final int PROGRESS = 1;
        public static final int ERROR = 2;
        public static final int CANCEL = 3;

        private State() {
        }
    }

    private Message message;
    private int state = State.NORMAL;
    private int progress;
    private boolean selected;
    private UserInfo userInfo;
    private String nickname;
    private SpannableStringBuilder contentSpannable;
    private boolean unReaded;
    private boolean expand;
    private boolean speechToTextHide;
    private String speechToTextSuccessContent;
    private long evaluateStatus;
    private String intelligenceEvaluateStatus;
    private boolean edit;
    private String asJson;

    public UiMessage(Message message) {
        setMessage(message);
    }

    public static UiMessage obtain(Message message) {
        return new UiMessage(message);
    }

    public Message getMessage() {
        return message;
    }

    /** Replaces the wrapped message; the spanned content built for the old one is dropped. */
    public void setMessage(Message message) {
        this.message = message;
        this.contentSpannable = null;
        if (message != null && message.getSentStatus() == Message.SentStatus.SENDING) {
            state = State.PROGRESS;
        } else if (message != null && message.getSentStatus() == Message.SentStatus.FAILED) {
            state = State.ERROR;
        } else if (message != null && message.getSentStatus() == Message.SentStatus.CANCELED) {
            state = State.CANCEL;
        } else {
            state = State.NORMAL;
        }
    }

    public MessageContent getContent() {
        return message.getContent();
    }

    public void setContent(MessageContent content) {
        message.setContent(content);
        contentSpannable = null;
    }

    public Conversation.ConversationType getConversationType() {
        return message.getConversationType();
    }

    public String getTargetId() {
        return message.getTargetId();
    }

    public int getMessageId() {
        return message.getMessageId();
    }

    public void setMessageId(int messageId) {
        message.setMessageId(messageId);
    }

    public String getUId() {
        return message.getUId();
    }

    public String getObjectName() {
        return message.getObjectName();
    }

    public long getSentTime() {
        return message.getSentTime();
    }

    public long getReceivedTime() {
        return message.getReceivedTime();
    }

    public Message.MessageDirection getMessageDirection() {
        return message.getMessageDirection();
    }

    public String getSenderUserId() {
        return message.getSenderUserId();
    }

    public void setSenderUserId(String senderUserId) {
        message.setSenderUserId(senderUserId);
    }

    public Message.SentStatus getSentStatus() {
        return message.getSentStatus();
    }

    /** Sets the message's sent status and the row state that goes with it. */
    public void setSentStatus(Message.SentStatus sentStatus) {
        message.setSentStatus(sentStatus);
        if (sentStatus == Message.SentStatus.SENDING) {
            state = State.PROGRESS;
        } else if (sentStatus == Message.SentStatus.FAILED) {
            state = State.ERROR;
        } else if (sentStatus == Message.SentStatus.CANCELED) {
            state = State.CANCEL;
        } else {
            state = State.NORMAL;
        }
    }

    public Message.ReceivedStatus getReceivedStatus() {
        return message.getReceivedStatus();
    }

    public ReadReceiptInfo getReadReceiptInfo() {
        return message.getReadReceiptInfo();
    }

    public String getExtra() {
        return message.getExtra();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    /** Progress in percent; while it runs the row shows {@link State#PROGRESS}. */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progress < 100) {
            state = State.PROGRESS;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** The sender's name in this group, when it differs from the user name. */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** The name shown over the row: the group nickname first, then the user's name, then the sender id. */
    public String getDisplayName() {
        if (nickname != null && !nickname.isEmpty()) {
            return nickname;
        }
        if (userInfo != null && userInfo.getName() != null && !userInfo.getName().isEmpty()) {
            return userInfo.getName();
        }
        return getSenderUserId();
    }

    public SpannableStringBuilder getContentSpannable() {
        return contentSpannable;
    }

    public void setContentSpannable(SpannableStringBuilder contentSpannable) {
        this.contentSpannable = contentSpannable;
    }

    /** Whether an article row is still unread. */
    public boolean isUnReaded() {
        return unReaded;
    }

    /** As isUnReaded (Kotlin reads it as the property unReaded). */
    public boolean getUnReaded() {
        return unReaded;
    }

    public void setUnReaded(boolean unReaded) {
        this.unReaded = unReaded;
    }

    /** Whether the speech-to-text result is opened under the voice row. */
    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    /** Set while the speech-to-text result is being fetched and nothing is shown yet. */
    public boolean isSpeechToTextHide() {
        return speechToTextHide;
    }

    public void setSpeechToTextHide(boolean speechToTextHide) {
        this.speechToTextHide = speechToTextHide;
    }

    public String getSpeechToTextSuccessContent() {
        return speechToTextSuccessContent;
    }

    public void setSpeechToTextSuccessContent(String speechToTextSuccessContent) {
        this.speechToTextSuccessContent = speechToTextSuccessContent;
    }

    /** The user's rating of the speech-to-text result (0 none). */
    public long getEvaluateStatus() {
        return evaluateStatus;
    }

    public void setEvaluateStatus(long evaluateStatus) {
        this.evaluateStatus = evaluateStatus;
    }

    /** The feedback given on an assistant answer ("1" like, "0" roast), or null. */
    public String getIntelligenceEvaluateStatus() {
        return intelligenceEvaluateStatus;
    }

    public void setIntelligenceEvaluateStatus(String intelligenceEvaluateStatus) {
        this.intelligenceEvaluateStatus = intelligenceEvaluateStatus;
    }

    /** Whether the list is in multi-select mode, where rows show their check box. */
    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    /** The markdown of the message already parsed (its syntax tree as JSON), or null to parse the text. */
    public String getAsJson() {
        return asJson;
    }

    public void setAsJson(String asJson) {
        this.asJson = asJson;
    }
}
