// Stand-in for the Honor push SDK's com.hihonor.push.sdk.HonorPushDataMsg (not served): a pushed data message.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {

    private String data;

    /**
     * The payload.
     */
    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HonorPushDataMsg{data=" + data + "}";
    }
}
