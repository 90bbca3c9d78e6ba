package io.rong.imkit.rcelib.net.internal;

/**
 * Reply of the gateway paths (/rce-app, /token, …): {"code":0,"data":…,"msg":…}.
 */
public class GsonResultGetWayInfo<T> extends GsonBaseInfo {

    private T data;

    public T getData() {
        return data;
    }
}
