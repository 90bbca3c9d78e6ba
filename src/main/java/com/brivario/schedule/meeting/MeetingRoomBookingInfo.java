/*
 * One booking as sent by the server, with no setters. bookingDate, beginTime and endTime are
 * display strings held next to the two timestamps, and each is read separately.
 */
package com.brivario.schedule.meeting;

import java.io.Serializable;

/**
 * 会议室（或参会人）当天的一条预订：时间、标题、预订人，以及是否与我相关。
 */
public class MeetingRoomBookingInfo implements Serializable {

    /**
     * A String id, unlike the int roomId of the MeetingRoomBookingList whose booked list holds
     * this entry.
     */
    private String bookingId;//预订id
    private String bookingDate;//预订日期 yyyy-MM-dd
    private String beginTime;//开始时间 HH:mm
    private String endTime;//结束时间 HH:mm
    private long startTimestamp;
    private long endTimestamp;
    private String title;//标题
    private String name;//会议室名称
    private String sponsor;//预订人账号
    private String sponsorName;//预订人姓名
    /**
     * Stays false when the data omits it.
     */
    private boolean relevantFlag;//是否与我相关

    public String getBookingId() {
        return bookingId;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public boolean isRelevantFlag() {
        return relevantFlag;
    }
}
