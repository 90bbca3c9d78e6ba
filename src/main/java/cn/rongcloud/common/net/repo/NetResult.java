/*
 * Plain holder filled by JSON deserialization; it has only getters, so it is read-only once built.
 */
package cn.rongcloud.common.net.repo;

/**
 * Reply envelope read by LiveDataCallAdapter: {"code":…,"data":…,"msg":…}.
 */
public class NetResult<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
