package cn.rongcloud.common.bean;

/**
 * 会议聊天通道收到的消息外层，payload 为 {@link VideoOrCallChatMessageInfo} 的 JSON。
 */
public class VideoOrCallChatMessageAllInfo {
    private String payload;

    public String getPayload() {
        return payload;
    }
}
