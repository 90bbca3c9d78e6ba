package cn.rongcloud.common.net.client;

/**
 * Envelope of the app server's classic replies: {"code":10000,"result":…,"msg":…}; 10000 is
 * success (see ResultRceCallBack).
 */
public class BaseRceResult<T> {

    private int code;
    private String msg;
    private T result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }
}
