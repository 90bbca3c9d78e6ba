/*
 * Holds one process-wide MeetingCloudConfigInfo in a lazily created singleton. getInstance returns
 * the holder's instance, and getMeetingCloudConfig returns null until setMeetingCloudConfig has
 * stored a value.
 */
package io.rong.imkit.utils;

import io.rong.imkit.model.MeetingCloudConfigInfo;

/**
 * 缓存大的配置数据
 */
public class CacheConfigData {

    private MeetingCloudConfigInfo meetingCloudConfig;

    private CacheConfigData(){
    }

    public static CacheConfigData getInstance() {
        return CacheConfigDataViewHolder.INSTANCE;
    }

    public MeetingCloudConfigInfo getMeetingCloudConfig() {
        return meetingCloudConfig;
    }

    public void setMeetingCloudConfig(MeetingCloudConfigInfo meetingCloudConfig) {
        this.meetingCloudConfig = meetingCloudConfig;
    }

    private static class CacheConfigDataViewHolder {
        private final static CacheConfigData INSTANCE = new CacheConfigData();
    }

}
