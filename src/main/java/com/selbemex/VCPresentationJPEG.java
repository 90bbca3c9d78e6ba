/*
 * Runs a presentation call that sends still images rather than WebRTC media. makeCall stores the
 * session and posts a "presentation" call. A 200 reply is reported as success at once, the call
 * UUID is read from the nested result JSON, and selbemex.firstSendBitmap is sent. Later images go
 * to the "presentation" endpoint as files or bitmaps, and disconnect tells the server to end the
 * call at most once.
 */
package com.selbemex;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selbemex.SELBEMEX.State;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class VCPresentationJPEG {
    private String callUUID = null;
    private SELBEMEX selbemex;
    private State state = State.IDLE;

    public VCPresentationJPEG() {}

    public void makeCall(SELBEMEX selbemex) {
        this.selbemex = selbemex;

        connect();
    }

    private void connect() {
        state = State.CONNECTING;

        JSONObject offerJSON = new JSONObject();
        try {
            offerJSON.put("call_type", "presentation");
            selbemex.sendCallRequest("calls", "POST", null, offerJSON.toString(), (args) -> {
                processAnswer((Integer) args[0], args[1].toString());
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processAnswer(int code, String result) {
        if (code != 200) {
            selbemex.listener.onPresentationShareState(false,result);
            return;
        }
        // Success is reported before the body is parsed, so a malformed body still counts as
        // shared, with callUUID left null.
        selbemex.listener.onPresentationShareState(true,"success");
        try {
            result = new JSONObject(result).optString("result");
            JSONObject answerJson = new JSONObject(result);
            callUUID = answerJson.optString("call_uuid");
            state = State.CONNECTED;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent even when parsing failed; a null bitmap is skipped by the overload.
        sendPresentationImage(selbemex.firstSendBitmap);
    }

    public void disconnect() {
        if (!state.equals(State.DISCONNECTED)) {
            state = State.DISCONNECTED;
            // The null check on selbemex lets disconnect run before makeCall, while state is still
            // IDLE.
            if (selbemex != null && selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null,
                        null, (args) -> {});
            }
        }
    }

    public void sendPresentationImage(File file) {
        // Nothing is sent for a null or nonexistent file.
        if ( file == null || !file.exists() ) {
            return;
        }
        selbemex.sendObjectRequest("presentation", "POST", file, (args) -> {});
    }

    public void sendPresentationImage(Bitmap image) {
        if (image == null) {
            return;
        }
        selbemex.sendObjectRequest("presentation", "POST", image, (args) -> {});
    }
}
