// Stand-in for the speech SDK's com.alibaba.idst.nui.AsrResult (nui, not served): the server's answer to an event.
package com.alibaba.idst.nui;

public class AsrResult {

    /**
     * The whole answer, a JSON object with a "header" (task_id, name, status) and a "payload".
     */
    public String allResponse;
    /**
     * The recognised text, if any.
     */
    public String asrResult;
    public int resultCode;

    AsrResult(String allResponse, String asrResult, int resultCode) {
        this.allResponse = allResponse;
        this.asrResult = asrResult;
        this.resultCode = resultCode;
    }
}
