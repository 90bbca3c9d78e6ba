package io.rong.callkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.rong.callkit.zj.call.CallAction;
import io.rong.callkit.zj.call.CallDataManager;
import io.rong.callkit.zj.call.CallStartInfo;

/**
 * Opens the one-to-one call screen (SingleCallActivity) for a call being answered, placed or
 * accepted. The call's data becomes the current call data (CallDataManager) and also travels in
 * the intent.
 */
public class ZJCallIntent {

    public static final String EXTRA_CALL_START_INFO = "callStartInfo";

    /**
     * A call is coming in and waits for the user to answer or refuse.
     */
    public static void startIncomingPage(Context context, CallStartInfo info) {
        start(context, info, CallAction.ACTION_INCOMING_CALL);
    }

    /**
     * The user calls someone; the screen waits for the answer.
     */
    public static void startOutGoingPage(Context context, CallStartInfo info) {
        start(context, info, CallAction.ACTION_OUTGOING_CALL);
    }

    /**
     * The user answered; the screen joins the call.
     */
    public static void startAcceptedPage(Context context, CallStartInfo info) {
        start(context, info, CallAction.ACTION_ACCEPT_CALL);
    }

    private static void start(Context context, CallStartInfo info, CallAction action) {
        info.setCallAction(action);
        CallDataManager.getInstance().setCallStartInfo(info);
        Intent intent = new Intent(context, SingleCallActivity.class);
        intent.putExtra(EXTRA_CALL_START_INFO, info);
        // One call screen at a time: a screen still open is brought back with the new data.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
