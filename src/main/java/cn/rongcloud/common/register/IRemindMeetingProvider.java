/*
 * Interface a module implements so that ModuleBridgeProviders can pull its list of
 * RemindableMeeting items.
 */
package cn.rongcloud.common.register;

import cn.rongcloud.common.bean.RemindableMeeting;

import java.util.List;

public interface IRemindMeetingProvider {
    /**
     * 获取今日离线会议
     */
    List<RemindableMeeting> getTodayOfflineMeetings();
}
