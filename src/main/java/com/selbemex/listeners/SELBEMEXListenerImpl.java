/*
 * Gives every SELBEMEXListener method a do-nothing body, so any event a subclass does not override
 * is received and discarded with no side effect and no stored state.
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

/**
 * Implements every SELBEMEXListener callback with an empty body. A listener can extend this and
 * override only the events it handles.
 */
public class SELBEMEXListenerImpl implements SELBEMEXListener{

    /**
     * By default errors reach no one, so a subclass that must react to failures has to override
     * this.
     */
    @Override
    public void onError(ErrorCode error, String message) {}

    @Override
    public void onConnected(String callId) {}

    /**
     * A disconnect is ignored here; a subclass that tears down its UI or resources must override
     * this and, separately, onCallDisconnect and onMediaDisconnect, which are distinct events.
     */
    @Override
    public void onDisconnect(String reason) {}

    @Override
    public void onLocalVideo(String trackId, SELBEMEXView view) {}

    /**
     * By default the view handed in is not attached to any layout; a subclass that shows remote
     * video must add it itself.
     */
    @Override
    public void onRemoteVideo(String trackId, SELBEMEXView view) {

    }

    @Override
    public void onUnmutePls(String text) {

    }

    @Override
    public void onChatMessage(String msg) {}

    /**
     * Nothing is detached here, so any view that a subclass attached in onAddView or onRemoteVideo
     * stays attached unless this is overridden too.
     */
    @Override
    public void onRemoveView(String trackId, SELBEMEXView view) {}

    @Override
    public void onLocalStream(String streamId, String label, String kind) {}

    @Override
    public void onRemoteStream(String streamId, String label, String kind) {}

    @Override
    public void onMediaDisconnect() {}

    /**
     * The list is not kept, so a subclass that tracks participants must keep its own copy and
     * apply onAddParticipant, onRemoveParticipant and onUpdateParticipant to it.
     */
    @Override
    public void onParticipantList(List<Participant> participantList) {}

    @Override
    public void onAddParticipant(Participant participant) {}

    @Override
    public void onRemoveParticipant(String deviceName) {}

    @Override
    public void onUpdateParticipant(Participant participant) {}

    @Override
    public void onConferenceUpdate(ConferenceStatus conferenceStatus) {}

    @Override
    public void onAddView(String trackId, SELBEMEXView view, String participantName) {}

    @Override
    public void onCallConnected() {}

    @Override
    public void onStageVoice(List<Stage> stages) {}

    @Override
    public void onLiveState(boolean state) {}

    @Override
    public void onRecordState(boolean state) {}

    @Override
    public void onSubtitle(String text) {}

    @Override
    public void onAuthorizationStatus(boolean status) {}

    @Override
    public void onCallReconnected() {}

    @Override
    public void onCallDisconnect(String alarm) {}

    @Override
    public void onCameraStream(String rtspUrl) {}

    /**
     * This default neither displays nor retains the bitmap.
     */
    @Override
    public void onWhiteboardImageUpdate(Bitmap bitmap) {}

    @Override
    public void onWhiteboardStart(String url, boolean enableControl) {}

    @Override
    public void onWhiteboardStop() {}

    @Override
    public void onWhiteboardAddPayload(int page, WhiteboardPayload whiteboardPayload) {}

    @Override
    public void onWhiteboardDeletePayload(int payload) {}

    @Override
    public void onWhiteboardClearPayload() {}

    @Override
    public void onPresentation(boolean visible, String url) {}

    @Override
    public void onPresentationShareState(boolean mine, String url) {}

    @Override
    public void onPresentationReload(String url) {}

    @Override
    public void onScreenShareState(boolean needStart) {}

    @Override
    public void onLayoutUpdate(String mode, String masterName, String viewName) {}

    @Override
    public void onLayoutUpdateParticipants(List<String> participants) {}

    @Override
    public void onEnableOverlay(boolean enabled) {}

    @Override
    public void onDecline(String reason) {}

    /**
     * Role changes are dropped by default, like every other event in this class.
     */
    @Override
    public void onRoleUpdate(String role) {}
}
