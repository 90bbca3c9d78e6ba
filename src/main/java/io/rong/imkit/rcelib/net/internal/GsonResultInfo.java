package io.rong.imkit.rcelib.net.internal;

/**
 * Reply of the classic app-server paths: {"code":10000,"result":…,"msg":…}.
 */
public class GsonResultInfo<T> extends GsonBaseInfo {

    private T result;

    public T getResult() {
        return result;
    }
}
