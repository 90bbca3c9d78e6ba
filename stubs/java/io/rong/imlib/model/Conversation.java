/*
 * Stands in for the IM client SDK (not served): a conversation as the client computes it from its stored
 * messages (latest message, unread and mention counts) and the settings kept for it (top, mute, draft).
 */
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

import java.util.Locale;

public class Conversation implements Parcelable {

    public enum ConversationType {
        NONE(0), PRIVATE(1), DISCUSSION(2), GROUP(3), CHATROOM(4), CUSTOMER_SERVICE(5), SYSTEM(6),
        APP_PUBLIC_SERVICE(7), PUBLIC_SERVICE(8), PUSH_SERVICE(9), ENCRYPTED(11);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The lower-case name, as conversation routes carry it. */
        public String getName() {
            return name().toLowerCase(Locale.US);
        }

        public static ConversationType setValue(int value) {
            for (ConversationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return PRIVATE;
        }
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB(0), NOTIFY(1);

        private final int value;

        ConversationNotificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ConversationNotificationStatus setValue(int value) {
            return value == DO_NOT_DISTURB.value ? DO_NOT_DISTURB : NOTIFY;
        }
    }

    /** The two kinds of public-service account. */
    public enum PublicServiceType {
        APP_PUBLIC_SERVICE, PUBLIC_SERVICE
    }

    private ConversationType conversationType;
    private String targetId;
    private String conversationTitle;
    private String portraitUrl;
    private int unreadMessageCount;
    private int mentionedCount;
    private boolean top;
    private ConversationNotificationStatus notificationStatus = ConversationNotificationStatus.NOTIFY;
    private MessageContent latestMessage;
    private int latestMessageId;
    private String latestMessageUId;
    private String objectName;
    private String senderUserId;
    private Message.SentStatus sentStatus;
    private Message.ReceivedStatus receivedStatus;
    private long sentTime;
    private long receivedTime;
    private long operationTime;
    private String draft;

    public Conversation() {
    }

    public Conversation(Parcel in) {
        String type = ParcelUtils.readFromParcel(in);
        conversationType = type == null ? null : ConversationType.valueOf(type);
        targetId = ParcelUtils.readFromParcel(in);
        conversationTitle = ParcelUtils.readFromParcel(in);
        portraitUrl = ParcelUtils.readFromParcel(in);
        unreadMessageCount = in.readInt();
        mentionedCount = in.readInt();
        top = in.readInt() == 1;
        notificationStatus = ConversationNotificationStatus.setValue(in.readInt());
        latestMessage = ParcelUtils.readFromParcel(in, MessageContent.class);
        latestMessageId = in.readInt();
        latestMessageUId = ParcelUtils.readFromParcel(in);
        objectName = ParcelUtils.readFromParcel(in);
        senderUserId = ParcelUtils.readFromParcel(in);
        String sent = ParcelUtils.readFromParcel(in);
        sentStatus = sent == null ? null : Message.SentStatus.valueOf(sent);
        receivedStatus = new Message.ReceivedStatus(in.readInt());
        sentTime = in.readLong();
        receivedTime = in.readLong();
        operationTime = in.readLong();
        draft = ParcelUtils.readFromParcel(in);
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public int getUnreadMentionedCount() {
        return mentionedCount;
    }

    public void setMentionedCount(int mentionedCount) {
        this.mentionedCount = mentionedCount;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public ConversationNotificationStatus getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(ConversationNotificationStatus notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    /** Takes the message as the conversation's latest. */
    public void setMessage(Message message) {
        latestMessage = message.getContent();
        latestMessageId = message.getMessageId();
        latestMessageUId = message.getUId();
        objectName = message.getObjectName();
        senderUserId = message.getSenderUserId();
        sentStatus = message.getSentStatus();
        receivedStatus = message.getReceivedStatus();
        sentTime = message.getSentTime();
        receivedTime = message.getReceivedTime();
    }

    public MessageContent getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(MessageContent latestMessage) {
        this.latestMessage = latestMessage;
    }

    public int getLatestMessageId() {
        return latestMessageId;
    }

    public void setLatestMessageId(int latestMessageId) {
        this.latestMessageId = latestMessageId;
    }

    public String getLatestMessageUId() {
        return latestMessageUId;
    }

    public void setLatestMessageUId(String latestMessageUId) {
        this.latestMessageUId = latestMessageUId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public Message.SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(Message.SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public Message.ReceivedStatus getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(Message.ReceivedStatus receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(long operationTime) {
        this.operationTime = operationTime;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, conversationType == null ? null : conversationType.name());
        ParcelUtils.writeToParcel(dest, targetId);
        ParcelUtils.writeToParcel(dest, conversationTitle);
        ParcelUtils.writeToParcel(dest, portraitUrl);
        dest.writeInt(unreadMessageCount);
        dest.writeInt(mentionedCount);
        dest.writeInt(top ? 1 : 0);
        dest.writeInt(notificationStatus == null ? 1 : notificationStatus.getValue());
        ParcelUtils.writeToParcel(dest, latestMessage);
        dest.writeInt(latestMessageId);
        ParcelUtils.writeToParcel(dest, latestMessageUId);
        ParcelUtils.writeToParcel(dest, objectName);
        ParcelUtils.writeToParcel(dest, senderUserId);
        ParcelUtils.writeToParcel(dest, sentStatus == null ? null : sentStatus.name());
        dest.writeInt(receivedStatus == null ? 0 : receivedStatus.getFlag());
        dest.writeLong(sentTime);
        dest.writeLong(receivedTime);
        dest.writeLong(operationTime);
        ParcelUtils.writeToParcel(dest, draft);
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
