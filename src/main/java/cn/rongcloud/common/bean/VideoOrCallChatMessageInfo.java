package cn.rongcloud.common.bean;

/**
 * 会议聊天通道中的通知消息，例如 messageType 为 "AbnormalNotice" 时表示大画面成员网络异常。
 */
public class VideoOrCallChatMessageInfo {
    private String uuid;
    private String nickName;
    private boolean shouldDisplay;
    private String messageType;
    private String meetingType;
    private String sendTime;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setShouldDisplay(boolean shouldDisplay) {
        this.shouldDisplay = shouldDisplay;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setMeetingType(String meetingType) {
        this.meetingType = meetingType;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }
}
