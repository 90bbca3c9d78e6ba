package cn.rongcloud.common.event;

/**
 * 特别关注悬浮提醒的操作事件，通过 EventBus 发出。
 * operationType：0 忽略，1 回到原消息，3 关闭单条，4 清空全部。
 */
public class SpecialAttentionAboutParamsInfo {
    private int conversationType;
    private String targetId;
    private String uid;
    private long sendTime;
    private String messageStr;
    private int operationType;

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public void setMessageStr(String messageStr) {
        this.messageStr = messageStr;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
}
