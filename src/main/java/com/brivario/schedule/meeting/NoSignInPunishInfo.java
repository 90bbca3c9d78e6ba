/*
 * A Serializable bean holding the result of a missed sign-in check. It records whether points are
 * deducted and how many, whether room booking is blocked, how many sign-ins were missed, the date
 * range used, the missed meetings and an area id. It has only plain getters and setters with no
 * validation or defaults, plus a toString for logging.
 */
package com.brivario.schedule.meeting;

import java.io.Serializable;
import java.util.List;

/**
 * 扣分和无法预定会议室的信息
 */
public class NoSignInPunishInfo implements Serializable {
    /**
     * 是否扣分 true 扣分  false不扣分
     */
    private boolean disclaimerStatus;
    /**
     * 是否能预定会议室 true 不能预定  false 能预定
     */
    private boolean bookingStatus;
    /**
     * 扣分数量
     */
    private int disclaimerNum;
    /**
     * 没有签到的次数
     */
    private int unSignInNum;
    /***
     * 过滤的开始时间
     */
    private String bookingBeginDate;
    /***
     *过滤的结束时间
     */
    private String bookingEndDate;
    /**
     * 没有参加的会议
     */
    private List<NoSignMeetingInfo> unSignInList;

    /**
     * Stored and printed by toString; nothing in this class reads it otherwise.
     */
    private String areaId;

    public boolean isDisclaimerStatus() {
        return disclaimerStatus;
    }

    public void setDisclaimerStatus(boolean disclaimerStatus) {
        this.disclaimerStatus = disclaimerStatus;
    }

    public boolean isBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(boolean bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public int getDisclaimerNum() {
        return disclaimerNum;
    }

    public void setDisclaimerNum(int disclaimerNum) {
        this.disclaimerNum = disclaimerNum;
    }

    public int getUnSignInNum() {
        return unSignInNum;
    }

    public void setUnSignInNum(int unSignInNum) {
        this.unSignInNum = unSignInNum;
    }

    public String getBookingBeginDate() {
        return bookingBeginDate;
    }

    public void setBookingBeginDate(String bookingBeginDate) {
        this.bookingBeginDate = bookingBeginDate;
    }

    public String getBookingEndDate() {
        return bookingEndDate;
    }

    public void setBookingEndDate(String bookingEndDate) {
        this.bookingEndDate = bookingEndDate;
    }

    /**
     * Returns the stored list itself, so changes by the caller affect this object; it is null
     * until set.
     */
    public List<NoSignMeetingInfo> getUnSignInList() {
        return unSignInList;
    }

    /**
     * Keeps the given list reference rather than copying it.
     */
    public void setUnSignInList(List<NoSignMeetingInfo> unSignInList) {
        this.unSignInList = unSignInList;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    /**
     * String fields are printed in single quotes, while booleans and ints are not. The list is
     * printed through its own toString, which in turn uses each NoSignMeetingInfo's toString.
     */
    @Override
    public String toString() {
        return "NoSignInPunishInfo{" +
                "disclaimerStatus=" + disclaimerStatus +
                ", bookingStatus=" + bookingStatus +
                ", disclaimerNum=" + disclaimerNum +
                ", unSignInNum=" + unSignInNum +
                ", bookingBeginDate='" + bookingBeginDate + '\'' +
                ", bookingEndDate='" + bookingEndDate + '\'' +
                ", unSignInList=" + unSignInList +
                ", areaId='" + areaId + '\'' +
                '}';
    }
}
