/*
 * Carries every column of one message as a mutable bean that FTSManager passes into native calls
 * such as updateOrInsertMessage and batchInsertMessages and gets back from searchMessages,
 * getMessagesByIds and getMessagesByMessageUid. It is filled either by the 28-argument constructor
 * or field by field through setters, none of which validate input. Two pairs of accessors share
 * storage: the messageId accessors read and write id, and the messageUid accessors read and write
 * extraColumn5. messageDirection and hasChanged are public fields, so they can also change without
 * going through their setters.
 */
package com.brivario.SKDB2;

/**
 * FTS消息实体类 - 对应原生FTSMessage结构
 */
public class FTSMessage {
    // 消息ID
    private long id;
    
    // 会话ID
    private String targetId;
    
    // 分类ID
    private int categoryId;
    
    // 消息方向
    public boolean messageDirection;
    
    // 读取状态
    private int readStatus;
    
    // 接收时间
    private long receiveTime;
    
    // 发送时间
    private long sendTime;
    
    // 类名
    private String clazzName;
    
    // 内容
    private String content;
    
    // 发送状态
    private int sendStatus;
    
    // 发送者ID
    private String senderId;
    
    // 扩展内容
    private String extraContent;
    
    // 扩展字段1
    private long extraColumn1;
    
    // 扩展字段2
    private long extraColumn2;
    
    // 扩展字段3
    private long extraColumn3;
    
    // 扩展字段4
    private String extraColumn4;
    
    // 扩展字段5
    private String extraColumn5;
    
    // 扩展字段6
    private String extraColumn6;
    
    // 删除时间
    private long deleteTime;
    
    // 来源
    private String source;
    
    // 消息CUID
    private long msgCuid;
    
    // 静音状态
    private int mute;
    
    // 扩展支持
    private int extSupport;
    
    // 扩展消息
    private String extMsg;
    
    // 频道ID
    private String channelId;
    
    // 是否还有更多
    private boolean hasMore;
    
    // 投递时间
    private long deliverTime;
    
    // 是否已更改
    public boolean hasChanged;
    
    /**
     * Leaves every field at its Java default: numbers 0, booleans false and strings null, so
     * getMessageUid returns null until extraColumn5 or the UID is set.
     */
    public FTSMessage() {
    }
    
    /**
     * Parameters are positional and many neighbours share a type, such as extraColumn1 to
     * extraColumn3 (all long) or extraColumn4 to extraColumn6 (all String). Swapping two of them
     * still compiles and silently stores values in the wrong fields, so every caller must keep its
     * argument order in step with this list.
     */
    public FTSMessage(long id, String targetId, int categoryId, boolean messageDirection, int readStatus,
                      long receiveTime, long sendTime, String clazzName, String content, int sendStatus,
                      String senderId, String extraContent, long extraColumn1, long extraColumn2,
                      long extraColumn3, String extraColumn4, String extraColumn5, String extraColumn6,
                      long deleteTime, String source, long msgCuid, int mute, int extSupport, String extMsg,
                      String channelId, boolean hasMore, long deliverTime, boolean hasChanged) {
        // The id stored here is also what getMessageId returns.
        this.id = id;
        this.targetId = targetId;
        this.categoryId = categoryId;
        this.messageDirection = messageDirection;
        this.readStatus = readStatus;
        this.receiveTime = receiveTime;
        this.sendTime = sendTime;
        this.clazzName = clazzName;
        this.content = content;
        this.sendStatus = sendStatus;
        this.senderId = senderId;
        this.extraContent = extraContent;
        this.extraColumn1 = extraColumn1;
        this.extraColumn2 = extraColumn2;
        this.extraColumn3 = extraColumn3;
        this.extraColumn4 = extraColumn4;
        // extraColumn5 doubles as the message UID, so this argument is what getMessageUid later
        // returns.
        this.extraColumn5 = extraColumn5;
        this.extraColumn6 = extraColumn6;
        this.deleteTime = deleteTime;
        this.source = source;
        this.msgCuid = msgCuid;
        this.mute = mute;
        this.extSupport = extSupport;
        this.extMsg = extMsg;
        this.channelId = channelId;
        this.hasMore = hasMore;
        this.deliverTime = deliverTime;
        // hasChanged is taken from the caller like any other field rather than worked out from the
        // values assigned above.
        this.hasChanged = hasChanged;
    }
    
    // Getters and Setters
    public long getId() {
        return id;
    }
    
    /**
     * setId and setMessageId write the same field: after setMessageId(7), getId() also returns 7.
     */
    public void setId(long id) {
        this.id = id;
    }
    
    // Aliases of id
    public long getMessageId() {
        return id;
    }
    
    public void setMessageId(long messageId) {
        this.id = messageId;
    }
    
    public String getTargetId() {
        return targetId;
    }
    
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
    
    public int getCategoryId() {
        return categoryId;
    }
    
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
    
    public boolean isMessageDirection() {
        // Reads the public field, so direct writes to messageDirection are visible here as well.
        return messageDirection;
    }
    
    public void setMessageDirection(boolean messageDirection) {
        this.messageDirection = messageDirection;
    }
    
    public int getReadStatus() {
        return readStatus;
    }
    
    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }
    
    public long getReceiveTime() {
        return receiveTime;
    }
    
    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }
    
    public long getSendTime() {
        return sendTime;
    }
    
    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
    
    public String getClazzName() {
        return clazzName;
    }
    
    public void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public int getSendStatus() {
        return sendStatus;
    }
    
    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }
    
    public String getSenderId() {
        return senderId;
    }
    
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    
    public String getExtraContent() {
        return extraContent;
    }
    
    public void setExtraContent(String extraContent) {
        this.extraContent = extraContent;
    }
    
    public long getExtraColumn1() {
        return extraColumn1;
    }
    
    public void setExtraColumn1(long extraColumn1) {
        this.extraColumn1 = extraColumn1;
    }
    
    public long getExtraColumn2() {
        return extraColumn2;
    }
    
    public void setExtraColumn2(long extraColumn2) {
        this.extraColumn2 = extraColumn2;
    }
    
    public long getExtraColumn3() {
        return extraColumn3;
    }
    
    public void setExtraColumn3(long extraColumn3) {
        this.extraColumn3 = extraColumn3;
    }
    
    public String getExtraColumn4() {
        return extraColumn4;
    }
    
    public void setExtraColumn4(String extraColumn4) {
        this.extraColumn4 = extraColumn4;
    }
    
    public String getExtraColumn5() {
        return extraColumn5;
    }
    
    public void setExtraColumn5(String extraColumn5) {
        // Writing here replaces the message UID as well, since getMessageUid reads this same
        // field.
        this.extraColumn5 = extraColumn5;
    }
    
    // The message UID is stored in extraColumn5
    public String getMessageUid() {
        // For example, setMessageUid("u1") followed by getExtraColumn5() returns "u1", and a later
        // setExtraColumn5 call overwrites that UID.
        return extraColumn5;
    }
    
    public void setMessageUid(String messageUid) {
        this.extraColumn5 = messageUid;
    }
    
    public String getExtraColumn6() {
        return extraColumn6;
    }
    
    public void setExtraColumn6(String extraColumn6) {
        this.extraColumn6 = extraColumn6;
    }
    
    public long getDeleteTime() {
        return deleteTime;
    }
    
    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }
    
    public String getSource() {
        return source;
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public long getMsgCuid() {
        return msgCuid;
    }
    
    public void setMsgCuid(long msgCuid) {
        this.msgCuid = msgCuid;
    }
    
    public int getMute() {
        return mute;
    }
    
    public void setMute(int mute) {
        this.mute = mute;
    }
    
    public int getExtSupport() {
        return extSupport;
    }
    
    public void setExtSupport(int extSupport) {
        this.extSupport = extSupport;
    }
    
    public String getExtMsg() {
        return extMsg;
    }
    
    public void setExtMsg(String extMsg) {
        this.extMsg = extMsg;
    }
    
    /**
     * ConversationSearchResult stores its own channelId and targetId separately from those of its
     * last message; nothing in these classes keeps the two in step.
     */
    public String getChannelId() {
        return channelId;
    }
    
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
    
    public boolean isHasMore() {
        return hasMore;
    }
    
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
    
    public long getDeliverTime() {
        return deliverTime;
    }
    
    public void setDeliverTime(long deliverTime) {
        this.deliverTime = deliverTime;
    }
    
    /**
     * No other setter changes hasChanged as a side effect. It moves only through the constructor
     * argument, setHasChanged or a direct write to the public field, so editing other fields
     * leaves it as it was.
     */
    public boolean isHasChanged() {
        return hasChanged;
    }
    
    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }
    
    @Override
    public String toString() {
        // Lists all 28 fields in declaration order, wrapping string fields in single quotes so a
        // null string prints as 'null'. The full content and sender ID appear in the output, so
        // anything that logs this object logs the message text.
        return "FTSMessage{" +
                "id=" + id +
                ", targetId='" + targetId + '\'' +
                ", categoryId=" + categoryId +
                ", messageDirection=" + messageDirection +
                ", readStatus=" + readStatus +
                ", receiveTime=" + receiveTime +
                ", sendTime=" + sendTime +
                ", clazzName='" + clazzName + '\'' +
                ", content='" + content + '\'' +
                ", sendStatus=" + sendStatus +
                ", senderId='" + senderId + '\'' +
                ", extraContent='" + extraContent + '\'' +
                ", extraColumn1=" + extraColumn1 +
                ", extraColumn2=" + extraColumn2 +
                ", extraColumn3=" + extraColumn3 +
                ", extraColumn4='" + extraColumn4 + '\'' +
                ", extraColumn5='" + extraColumn5 + '\'' +
                ", extraColumn6='" + extraColumn6 + '\'' +
                ", deleteTime=" + deleteTime +
                ", source='" + source + '\'' +
                ", msgCuid=" + msgCuid +
                ", mute=" + mute +
                ", extSupport=" + extSupport +
                ", extMsg='" + extMsg + '\'' +
                ", channelId='" + channelId + '\'' +
                ", hasMore=" + hasMore +
                ", deliverTime=" + deliverTime +
                ", hasChanged=" + hasChanged +
                '}';
    }
}
