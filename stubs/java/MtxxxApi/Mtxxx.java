// Stand-in for MtxxxApi.Mtxxx (generated protobuf classes of the MT130 HDMI encoder's control protocol, not
// served): the messages the app builds and sends. They are written in the protobuf wire format through the
// served com.google.protobuf; msg_base uses two fixed32 fields, so it is always the 10-byte header the device
// protocol puts before each message.
package MtxxxApi;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Mtxxx {

    private Mtxxx() {
    }

    /**
     * Command ids carried inside the messages.
     */
    public enum mt_cmdid {
        v_unknown(0),
        v_stream_codec_info(1),
        v_get_keyf_req(2);

        private final int number;

        mt_cmdid(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    private interface Writer {
        void write(CodedOutputStream out) throws IOException;
    }

    private static byte[] bytes(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            writer.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The header of every message: the command id and a running call id.
     */
    public static final class msg_base {
        private final int cmdid;
        private final int cid;

        private msg_base(Builder b) {
            cmdid = b.cmdid;
            cid = b.cid;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return bytes(out -> {
                out.writeFixed32(1, cmdid);
                out.writeFixed32(2, cid);
            });
        }

        public static final class Builder {
            private int cmdid;
            private int cid;

            public Builder setCmdid(int value) {
                cmdid = value;
                return this;
            }

            public Builder setCid(int value) {
                cid = value;
                return this;
            }

            public msg_base build() {
                return new msg_base(this);
            }
        }
    }

    /**
     * Codec settings of one stream: size, bitrate (kbit/s), frame rate, H.264 profile and key frame interval.
     */
    public static final class stream_codec_info {
        private final Builder b;

        private stream_codec_info(Builder b) {
            this.b = b;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return bytes(out -> {
                out.writeEnum(1, b.cmdid.getNumber());
                out.writeUInt32(2, b.streamId);
                out.writeInt32(3, b.width);
                out.writeInt32(4, b.height);
                out.writeInt32(5, b.bw);
                out.writeInt32(6, b.fps);
                out.writeInt32(7, b.profile);
                out.writeInt32(8, b.iframeSecs);
            });
        }

        public static final class Builder {
            private mt_cmdid cmdid = mt_cmdid.v_unknown;
            private int streamId;
            private int width;
            private int height;
            private int bw;
            private int fps;
            private int profile;
            private int iframeSecs;

            /**
             * A null value is taken here and fails only later in toByteArray, whereas a generated
             * protobuf builder throws NullPointerException at once on a null setter argument.
             */
            public Builder setCmdid(mt_cmdid value) {
                cmdid = value;
                return this;
            }

            public Builder setStreamId(int value) {
                streamId = value;
                return this;
            }

            public Builder setWidth(int value) {
                width = value;
                return this;
            }

            public Builder setHeight(int value) {
                height = value;
                return this;
            }

            public Builder setBw(int value) {
                bw = value;
                return this;
            }

            public Builder setFps(int value) {
                fps = value;
                return this;
            }

            public Builder setProfile(int value) {
                profile = value;
                return this;
            }

            public Builder setIframeSecs(int value) {
                iframeSecs = value;
                return this;
            }

            public stream_codec_info build() {
                return new stream_codec_info(this);
            }
        }
    }

    /**
     * A request for key frames on the listed streams.
     */
    public static final class get_keyf_req {
        private final mt_cmdid cmdid;
        private final List<Integer> streamIds;

        private get_keyf_req(Builder b) {
            cmdid = b.cmdid;
            streamIds = new ArrayList<>(b.streamIds);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return bytes(out -> {
                out.writeEnum(1, cmdid.getNumber());
                for (int id : streamIds) {
                    out.writeUInt32(2, id);
                }
            });
        }

        public static final class Builder {
            private mt_cmdid cmdid = mt_cmdid.v_unknown;
            private final List<Integer> streamIds = new ArrayList<>();

            /**
             * As in stream_codec_info, a null value is accepted here and throws only in
             * toByteArray, not at once as a generated protobuf builder does.
             */
            public Builder setCmdid(mt_cmdid value) {
                cmdid = value;
                return this;
            }

            public Builder addStreamIds(int value) {
                streamIds.add(value);
                return this;
            }

            public get_keyf_req build() {
                return new get_keyf_req(this);
            }
        }
    }
}
