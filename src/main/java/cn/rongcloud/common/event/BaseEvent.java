package cn.rongcloud.common.event;

/**
 * EventBus 事件的基类：请求是否成功、结果码与失败提示信息。
 */
public class BaseEvent {
    private final boolean isSuccess;
    private int code;
    private String errorMessage;

    public BaseEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public BaseEvent(boolean isSuccess, int code, String errorMessage) {
        this.isSuccess = isSuccess;
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getCode() {
        return code;
    }

    /**
     * 失败时的提示信息，只带成功标志创建的事件为 null。
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
