package io.rong.imkit.model;

/**
 * 视频会议配置（GET dgt/meeting/cloud/config）：会议服务的地址与端口。
 */
public class MeetingCloudConfigInfo {

    private String ip;
    private String port;

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
