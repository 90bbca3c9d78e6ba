package cn.rongcloud.common.net.repo;

/**
 * Reply envelope of the file-upload service: {"code":0,"data":…}; 0 is success.
 */
public class NetDataResult<T> {

    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
