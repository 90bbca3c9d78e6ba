package cn.rongcloud.common.event;

/**
 * EventBus 事件的基类：请求是否成功、结果码与提示信息。
 */
public class BaseEvent {
    private final boolean isSuccess;
    private int code;
    private String message;

    public BaseEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public BaseEvent(boolean isSuccess, int code, String message) {
        this.isSuccess = isSuccess;
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
