/*
 * One field, the restart time, set in the constructor and only read afterwards.
 */
package cn.rongcloud.rce.kit.bean;

/**
 * 因进程被回收而重启应用的记录，以 JSON 缓存。
 */
public class RestartBean {
    private long restartTime;

    public RestartBean(long restartTime) {
        this.restartTime = restartTime;
    }

    public long getRestartTime() {
        return restartTime;
    }
}
