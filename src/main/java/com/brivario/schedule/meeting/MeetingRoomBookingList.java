/*
 * Groups one room's details with its list of bookings for the day. The class is read-only and
 * filled by deserialization.
 */
package com.brivario.schedule.meeting;

import java.io.Serializable;
import java.util.List;

/**
 * 一个会议室（或一位参会人）及其当天的预订：名称、区域、楼层、容量、设备、说明。
 */
public class MeetingRoomBookingList implements Serializable {

    private int roomId;//会议室id
    private String room;//会议室名称
    private String area;//区域
    private String areaId;//区域id
    private String floor;//楼层
    private String floorId;//楼层id
    /**
     * Stays 0 when the data gives no capacity.
     */
    private int capacity;//容纳人数
    /**
     * Null, not empty, when the data lists no devices; the getter hands out this same array.
     */
    private String[] devices;//设备
    private String remark;//说明
    /**
     * Null when the data omits it; each entry is a MeetingRoomBookingInfo.
     */
    private List<MeetingRoomBookingInfo> booked;//预订

    public int getRoomId() {
        return roomId;
    }

    public String getRoom() {
        return room;
    }

    public String getArea() {
        return area;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getFloor() {
        return floor;
    }

    public String getFloorId() {
        return floorId;
    }

    public int getCapacity() {
        return capacity;
    }

    public String[] getDevices() {
        return devices;
    }

    public String getRemark() {
        return remark;
    }

    public List<MeetingRoomBookingInfo> getBooked() {
        return booked;
    }
}
