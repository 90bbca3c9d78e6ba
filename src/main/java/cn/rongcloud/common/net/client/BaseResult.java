package cn.rongcloud.common.net.client;

/**
 * Envelope of the gateway (rce-app) replies: {"code":0,"data":…,"msg":…}; 0 is success (see
 * ResultCallBack).
 */
public class BaseResult<T> {

    private int code;
    private String msg;
    private T data;
    /**
     * Total number of items when data is one page of a list.
     */
    private int total;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
