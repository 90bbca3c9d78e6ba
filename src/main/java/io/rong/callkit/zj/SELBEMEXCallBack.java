/*
 * Lists callback kinds, grouped by connection, video views, participants and layout, screen
 * sharing, recording and live streaming, media-layer reports, chat and camera. Many names repeat
 * SdkCallListener method names, but onCallOutgoing and shareScreen have no matching value.
 */
package io.rong.callkit.zj;

public enum SELBEMEXCallBack {
    // 基本回显
    onConnected,
    onCallReconnected,
    onDisconnect,
    onCallConnected,

    onLocalVideo,
    onRemoteVideo,
    onLocalStream,
    onAddView,
    onRemoveView,

    // 远端多回显
    onRemoteStream,

    // 多人会议成员相关
    onAddParticipant,
    onUpdateParticipant,
    onRemoveParticipant,
    onLayoutUpdate,
    onRoleUpdate,
    onLayoutUpdateParticipants,

    // 桌面共享
    onPresentation,
    onPresentationReload,
    onScreenShareState,

    // 录制及直播
    onRecordState,
    onLiveState,

    onConferenceUpdate,
    onError,

    // 媒体层上报自定义SdkCallListener 方法
    onSdkStartConnect,
    onSdkConnected,
    onSdkSwitchCallTypeIncoming,
    onSdkConnectFail,
    onCallDisconnected,
    callQualityPoor,
    onPhoneStateChange,
    onNetworkChange,
    onHomeKeyChange,
    onScreenChange,

    onChatMessage,

    onSwitchCamera
}
