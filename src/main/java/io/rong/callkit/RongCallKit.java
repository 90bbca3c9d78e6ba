/*
 * Each public method picks one of four action strings, by media type and by single or multi call,
 * adds the extras the call screen reads, and hands the intent to start. The multi-call variants
 * share multiCallIntent for the action, the invited list and the outgoing callAction, then add
 * only their own extras. start confines the intent to this app's package and adds a new-task flag
 * when the context is not an activity.
 */
package io.rong.callkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.rong.calllib.RongCallCommon;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

/**
 * Opens the call screens of the older call stack for a new outgoing call. The screens answer the
 * "io.rong.intent.action.voip.*" actions inside this app; ZJCallManager opens the same single-call
 * screen for incoming calls.
 */
public class RongCallKit {

    private static final String ACTION_SINGLE_AUDIO = "io.rong.intent.action.voip.SINGLEAUDIO";
    private static final String ACTION_SINGLE_VIDEO = "io.rong.intent.action.voip.SINGLEVIDEO";
    private static final String ACTION_MULTI_AUDIO = "io.rong.intent.action.voip.MULTIAUDIO";
    private static final String ACTION_MULTI_VIDEO = "io.rong.intent.action.voip.MULTIVIDEO";

    /**
     * Calls one user in the given conference room (meetingId and joinPwd from the server).
     */
    public static void startSingleCall(Context context, String targetId, RongCallCommon.CallMediaType mediaType,
                                       String meetingId, String joinPwd) {
        // Any media type other than VIDEO, including null, opens the audio screen.
        Intent intent = new Intent(mediaType == RongCallCommon.CallMediaType.VIDEO
                ? ACTION_SINGLE_VIDEO : ACTION_SINGLE_AUDIO);
        // The conversation type travels as the lower-cased enum name, so PRIVATE arrives as
        // "private".
        intent.putExtra("conversationType", Conversation.ConversationType.PRIVATE.name().toLowerCase());
        intent.putExtra("targetId", targetId);
        // The screen is told by the string from RongCallAction that it places this call rather
        // than answers one.
        intent.putExtra("callAction", RongCallAction.ACTION_OUTGOING_CALL.getName());
        intent.putExtra("roomId", meetingId);
        intent.putExtra("joinPwd", joinPwd);
        start(context, intent);
    }

    public static void startMultiCall(Context context, ArrayList<String> userIds,
                                      RongCallCommon.CallMediaType mediaType) {
        // With null observers the observerUsers extra is left out entirely.
        startMultiCall(context, userIds, null, mediaType);
    }

    /**
     * Calls several users; observers join without sending media.
     */
    public static void startMultiCall(Context context, ArrayList<String> userIds, ArrayList<String> observerIds,
                                      RongCallCommon.CallMediaType mediaType) {
        Intent intent = multiCallIntent(mediaType, userIds);
        if (observerIds != null) {
            intent.putStringArrayListExtra("observerUsers", observerIds);
        }
        start(context, intent);
    }

    /**
     * Calls several members of a conversation (a group).
     */
    public static void startMultiCall(Context context, Conversation.ConversationType conversationType, String targetId,
                                      RongCallCommon.CallMediaType mediaType, ArrayList<String> userIds) {
        Intent intent = multiCallIntent(mediaType, userIds);
        // The conversation's lower-cased type name and id are added on top of the shared
        // multi-call extras.
        intent.putExtra("conversationType", conversationType.name().toLowerCase());
        intent.putExtra("targetId", targetId);
        start(context, intent);
    }

    private static Intent multiCallIntent(RongCallCommon.CallMediaType mediaType, ArrayList<String> userIds) {
        Intent intent = new Intent(mediaType == RongCallCommon.CallMediaType.VIDEO
                ? ACTION_MULTI_VIDEO : ACTION_MULTI_AUDIO);
        intent.putStringArrayListExtra("invitedUsers", userIds);
        intent.putExtra("callAction", RongCallAction.ACTION_OUTGOING_CALL.getName());
        return intent;
    }

    private static void start(Context context, Intent intent) {
        // setPackage makes the implicit action resolve only to an activity of this app.
        intent.setPackage(context.getPackageName());
        // A context that is not an activity, such as a service or the application, has no task to
        // start into, so Android requires FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
