/*
 * Holds one native-to-page call: handler name, callback id, and arguments already serialised as a
 * JSON array string that toString embeds in the dispatch object.
 */
package com.brivario.microapplication.sdk.web.jsbridge.service;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallInfo {

    public int callbackId;
    public String data;
    public String method;

    public CallInfo(String handlerName, int id, Object[] args) {
        // A null argument array becomes "[]".
        if (args == null) {
            args = new Object[0];
        }

        // data stays a string, so it is nested as text: args {1,"a"} give data "[1,\"a\"]", which
        // toString emits quoted and the page must parse again.
        JSONArray jsonArray = new JSONArray(Arrays.asList(args));
        this.data = jsonArray.toString();
        this.callbackId = id;
        this.method = handlerName;

    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("method", this.method);
            jsonObject.put("callbackId", this.callbackId);
            jsonObject.put("data", this.data);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject.toString();
    }
}
