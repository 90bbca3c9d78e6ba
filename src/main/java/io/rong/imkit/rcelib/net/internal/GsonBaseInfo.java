package io.rong.imkit.rcelib.net.internal;

/**
 * The part every app-server reply shares: the business code and its message. A callback typed
 * with this class gets the whole envelope instead of a payload (see HttpClientHelper).
 */
public class GsonBaseInfo {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
