package cn.rongcloud.common.net.event;

import okhttp3.Request;

/**
 * EventBus events about the network and failed requests.
 */
public class NetEvent {

    /**
     * Posted when the device gains (true) or loses (false) its network.
     */
    public static class NetworkAbleEvent {
        private final boolean enable;

        public NetworkAbleEvent(boolean enable) {
            this.enable = enable;
        }

        public boolean isEnable() {
            return enable;
        }
    }

    /**
     * Posted when a request could not be made at all (no answer).
     */
    public static class NetRequestFailedEvent {
        private final Request request;
        private final Throwable throwable;

        public NetRequestFailedEvent(Request request, Throwable throwable) {
            this.request = request;
            this.throwable = throwable;
        }
    }

    /**
     * Posted with the business code of a meeting-service reply.
     */
    public static class NetErrorCodeEvent {
        private final int code;

        public NetErrorCodeEvent(int code) {
            this.code = code;
        }
    }

    /**
     * Posted with the business code of a meeting-control reply.
     */
    public static class LibNetErrorCodeEvent {
        private final int code;

        public LibNetErrorCodeEvent(int code) {
            this.code = code;
        }
    }
}
