/*
 * Read-only room entry filled by Gson, since it has no setters. The area and the floor each come
 * as a name plus a String id, while the room's own id is an int.
 */
package com.brivario.schedule.adapter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 可预订的会议室（dgt/meeting/calendar/room/list）：名称、区域、楼层、说明。
 */
public class MeetingRoomInfo implements Serializable {

    private int roomId;//会议室id
    /**
     * Gson reads this field from the JSON key room, not from roomName.
     */
    @SerializedName("room")
    private String roomName;//会议室名称
    private String area;//区域
    private String areaId;//区域id
    private String floor;//楼层
    private String floorId;//楼层id
    private String remark;//说明

    public int getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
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

    public String getRemark() {
        return remark;
    }
}
