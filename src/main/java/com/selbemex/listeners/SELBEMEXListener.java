/*
 * Declares the event callbacks that one listener receives about a call: connection and call state,
 * local and remote media tracks and the views that show them, the participant list, conference
 * status such as live, recording and subtitles, whiteboard drawing, presentation and screen
 * sharing, and layout and role changes. The interface has no state and no defaults, so an
 * implementer must supply every method; SELBEMEXListenerImpl supplies empty ones for that purpose.
 */
package com.selbemex.listeners;

import android.graphics.Bitmap;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.ConferenceStatus;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;
import com.selbemex.entities.Stage;
import com.selbemex.entities.WhiteboardPayload;

import java.util.List;

public interface SELBEMEXListener {
    void onError(ErrorCode error, String message);
    void onConnected(String callId);
    void onDisconnect(String reason);
    /**
     * Track-level callbacks pair a track id with the SELBEMEXView that renders it, so an
     * implementer can key its own view bookkeeping on trackId.
     */
    void onLocalVideo(String trackId, SELBEMEXView view);
    void onRemoteVideo(String trackId, SELBEMEXView view);
    void onUnmutePls(String text);
    void onChatMessage(String msg);
    void onRemoveView(String trackId, SELBEMEXView view);
    void onLocalStream(String streamId, String label, String kind);
    void onRemoteStream(String streamId, String label, String kind);
    void onMediaDisconnect();
    void onParticipantList(List<Participant> participantList);
    void onAddParticipant(Participant participant);
    /**
     * Participants are removed by device name, while add and update pass a full Participant
     * object.
     */
    void onRemoveParticipant(String deviceName);
    void onUpdateParticipant(Participant participant);
    void onConferenceUpdate(ConferenceStatus conferenceStatus);
    void onAddView(String trackId, SELBEMEXView view, String participantName);
    void onCallConnected();
    void onStageVoice(List<Stage> stages);
    void onLiveState(boolean state);
    void onRecordState(boolean state);
    void onSubtitle(String text);
    void onAuthorizationStatus(boolean status);
    void onCallReconnected();
    void onCallDisconnect(String alarm);
    void onCameraStream(String rtspUrl);
    void onWhiteboardImageUpdate(Bitmap bitmap);
    void onWhiteboardStart(String url, boolean enableControl);
    void onWhiteboardStop();
    /**
     * Whiteboard payloads are added with a page number, deleted by a single int, and cleared all
     * at once.
     */
    void onWhiteboardAddPayload(int page, WhiteboardPayload whiteboardPayload);
    void onWhiteboardDeletePayload(int payload);
    void onWhiteboardClearPayload();
    void onPresentation(boolean visible, String url);
    void onPresentationShareState(boolean mine, String url);
    void onPresentationReload(String url);
    void onScreenShareState(boolean needStart);
    void onLayoutUpdate(String mode, String masterName, String viewName);
    void onLayoutUpdateParticipants(List<String> participants);
    void onEnableOverlay(boolean enabled);
    void onDecline(String reason);
    void onRoleUpdate(String role);
}
