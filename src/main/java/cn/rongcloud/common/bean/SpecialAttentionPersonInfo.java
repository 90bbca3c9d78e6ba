package cn.rongcloud.common.bean;

import java.io.Serializable;

/**
 * 特别关注的人：用户 id 与会话类型。
 */
public class SpecialAttentionPersonInfo implements Serializable {
    private String uid;
    private int conversationType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    @Override
    public String toString() {
        return "SpecialAttentionPersonInfo{" + "uid='" + uid + '\'' + ", conversationType=" + conversationType + '}';
    }
}
