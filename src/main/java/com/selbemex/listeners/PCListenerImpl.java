package com.selbemex.listeners;

/**
 * PCListener that ignores every event; callers override what they need.
 */
public class PCListenerImpl implements PCListener {
    @Override
    public void onIceGatheringChange(String state) {}

    @Override
    public void onICEGatheringState(String state) {}

    @Override
    public void onAddStream(String streamId, String streamReactTag) {}

    @Override
    public void onRemoveStream(String streamId, String streamReactTag) {}

    @Override
    public void onAddRemoteTrack(String trackId, String kind) {}

    @Override
    public void onKeyFrameRequsting(String trackId) {}
}
