/*
 * Carries a robot's name, description and display switches, plus lists of service account numbers,
 * input prompt templates and supported message types, mapped from JSON by Gson. Accessors only
 * store and return values. The boolean flags default to false and the lists to null when not set.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 指令消息中为APP显示，由SDK客户端转换而来；
 */
public class AppRobotInfo {
    /**
     * 机器人描述
     */
    @SerializedName("desc")
    private String robotDesc;
    /**
     * 机器人名称
     */
    private String robotName;
    /**
     * 是否免打扰
     */
    private boolean setNoDisturb;
    /**
     * 是否输入框
     */
    private boolean showChatBox;
    /**
     * 是否超链接对话按钮
     */
    private boolean showPortrait;
    /**
     * 是否需要搜索
     */
    private boolean supportSearch;
    /**
     * 客服账号，多个账号间为竖线分割，可能为空；
     */
    private List<String> customerNos;
    /**
     * 输入框内容模板
     */
    private List<QuickEntranceInfo> promptWords;
    /**
     * 机器人支持的消息类型 0=文本,2=图片,3=视频,5=图文
     * 为空和<0时为支持全部类型
     */
    private List<String> messageTypes;
    /**
     * 是否需要被动加载
     */
    private boolean showLoading;

    /**
     * The description is read from the JSON key "desc", not "robotDesc".
     */
    public String getRobotDesc() {
        return robotDesc;
    }

    public void setRobotDesc(String robotDesc) {
        this.robotDesc = robotDesc;
    }

    public String getRobotName() {
        return robotName;
    }

    public void setRobotName(String robotName) {
        this.robotName = robotName;
    }

    public boolean isSetNoDisturb() {
        return setNoDisturb;
    }

    public void setSetNoDisturb(boolean setNoDisturb) {
        this.setNoDisturb = setNoDisturb;
    }

    public boolean isShowChatBox() {
        return showChatBox;
    }

    public void setShowChatBox(boolean showChatBox) {
        this.showChatBox = showChatBox;
    }

    public boolean isShowPortrait() {
        return showPortrait;
    }

    public void setShowPortrait(boolean showPortrait) {
        this.showPortrait = showPortrait;
    }

    public boolean isSupportSearch() {
        return supportSearch;
    }

    public void setSupportSearch(boolean supportSearch) {
        this.supportSearch = supportSearch;
    }

    /**
     * Returns the stored list as is; null when the JSON had no such key.
     */
    public List<String> getCustomerNos() {
        return customerNos;
    }

    public void setCustomerNos(List<String> customerNos) {
        this.customerNos = customerNos;
    }

    public List<QuickEntranceInfo> getPromptWords() {
        return promptWords;
    }

    public void setPromptWords(List<QuickEntranceInfo> promptWords) {
        this.promptWords = promptWords;
    }

    /**
     * Types are held as strings, so a caller comparing them against numeric type codes must parse
     * them or compare them as text; null and empty lists are not told apart here.
     */
    public List<String> getMessageTypes() {
        return messageTypes;
    }

    public void setMessageTypes(List<String> messageTypes) {
        this.messageTypes = messageTypes;
    }

    /**
     * Defaults to false when the JSON has no matching key.
     */
    public boolean isShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }
}
