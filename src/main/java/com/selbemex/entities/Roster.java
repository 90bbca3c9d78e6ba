package com.selbemex.entities;

import com.selbemex.SELBEMEXView;

/**
 * What the client receives from one participant in the simulcast layout: three stream slots
 * (0 presentation or main video, 1 big video, 2 small video) and the view that renders slot 0.
 */
public class Roster {
    private String uuid;
    private final Stream[] streams = new Stream[]{new Stream(), new Stream(), new Stream()};
    private SELBEMEXView view;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Stream[] getStreams() {
        return streams;
    }

    public SELBEMEXView getView() {
        return view;
    }

    public void setView(SELBEMEXView view) {
        this.view = view;
    }

    /**
     * One received stream: its ssrc and retransmission ssrc from the layout, its type, and the
     * media stream id the remote description names for it.
     */
    public static class Stream {
        private long ssrc;
        private long rtxSsrc;
        private String streamType;
        private String streamId;

        public long getSsrc() {
            return ssrc;
        }

        public void setSsrc(long ssrc) {
            this.ssrc = ssrc;
        }

        public long getRtxSsrc() {
            return rtxSsrc;
        }

        public void setRtxSsrc(long rtxSsrc) {
            this.rtxSsrc = rtxSsrc;
        }

        public String getStreamType() {
            return streamType;
        }

        public void setStreamType(String streamType) {
            this.streamType = streamType;
        }

        public String getStreamId() {
            return streamId;
        }

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }
    }
}
