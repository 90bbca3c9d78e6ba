/*
 * Plain data holder for one app-facing receipt message: the robot and message identifiers, the
 * text body, the target conversation id, the list of actions and how those actions are laid out.
 * Each field has a matching getter and setter that store or return the value as is, with no checks
 * or conversions.
 */
package io.rong.imkit.model;

import io.rong.imkit.message.AppReceiptMessage;

import java.util.List;

/**
 * 指令消息中为APP显示，由SDK客户端转换而来；
 */
public class AppReceiptInfo {
    /**
     * 消息对应 Robot UID
     */
    private String robotUid;
    /**
     * 消息 UID
     */
    private String messageUid;
    /**
     * 消息内容
     */
    private String content;
    /**
     * 消息的操作项展示方式
     * 0 = 垂直，竖排；1 = 水平，横排
     */
    private int actionShowDirection;
    /**
     * 会话的 targetId，群聊则为 groupId，单聊则是 userId 或对应 robotId,
     */
    private String targetId;
    /**
     * 消息操作项
     */
    private List<AppReceiptMessage.ActionInfo> action;

    public String getRobotUid() {
        return robotUid;
    }

    public void setRobotUid(String robotUid) {
        this.robotUid = robotUid;
    }

    public String getMessageUid() {
        return messageUid;
    }

    public void setMessageUid(String messageUid) {
        this.messageUid = messageUid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getActionShowDirection() {
        return actionShowDirection;
    }

    /**
     * Any int is accepted here; only 0 and 1 carry the layout meanings listed on the field.
     */
    public void setActionShowDirection(int actionShowDirection) {
        this.actionShowDirection = actionShowDirection;
    }

    public List<AppReceiptMessage.ActionInfo> getAction() {
        return action;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getAction.
     */
    public void setAction(List<AppReceiptMessage.ActionInfo> action) {
        this.action = action;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
