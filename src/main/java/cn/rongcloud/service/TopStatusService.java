/*
 * Container for one immutable event type whose single int is set at construction and read back
 * unchanged.
 */
package cn.rongcloud.service;

/**
 * 顶部连接状态相关的事件。
 */
public class TopStatusService {

    /**
     * IM 连接状态变化，通过 EventBus 发出；status 为连接状态的取值；页面 onStop 时发出 -999。
     */
    public static class IMConnectionStatusChangeEvent {
        private final int status;

        public IMConnectionStatusChangeEvent(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
