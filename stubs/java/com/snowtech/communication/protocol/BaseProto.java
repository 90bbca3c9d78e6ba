// Stand-in for com.snowtech.communication.protocol.BaseProto (generated protobuf classes of the VPN management
// protocol, not served): the envelope of every message on the VPN management channel. Built on ProtoMessage.
package com.snowtech.communication.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import xuenuo.google.protobuf.Any;

public final class BaseProto {

    private BaseProto() {
    }

    /**
     * What the message is: here always a notification.
     */
    public enum Action implements ProtoMessage.ProtoEnum {
        Notify(0),
        UNRECOGNIZED(-1);

        private final int number;

        Action(int number) {
            this.number = number;
        }

        @Override
        public int getNumber() {
            // UNRECOGNIZED answers -1 here, where protobuf's generated enums throw
            // IllegalArgumentException for it.
            return number;
        }

        /**
         * An unknown number gives UNRECOGNIZED here, where protobuf's generated forNumber gives
         * null.
         */
        public static Action forNumber(int number) {
            for (Action value : values()) {
                if (value.number == number) {
                    return value;
                }
            }
            return UNRECOGNIZED;
        }
    }

    /**
     * A message id, its action and the payload packed in an Any.
     */
    public static final class ProtocolMsg extends ProtoMessage {

        private static final Field[] FIELDS = {
                Field.of(1, Kind.INT32),
                Field.ofEnum(2, Action::forNumber),
                Field.of(3, Kind.ANY)
        };

        private ProtocolMsg() {
        }

        @Override
        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static ProtocolMsg parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parse(new ProtocolMsg(), data);
        }

        public static ProtocolMsg parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new ProtocolMsg(), ByteString.copyFrom(data));
        }

        public int getMsgId() {
            return int32(1);
        }

        public Action getAction() {
            return enumValue(2, Action.Notify);
        }

        public Any getData() {
            Any value = message(3);
            return value != null ? value : Any.getDefaultInstance();
        }

        public static final class Builder {
            private final ProtocolMsg message = new ProtocolMsg();

            private Builder() {
            }

            public Builder setMsgId(int value) {
                message.values.put(1, value);
                return this;
            }

            public Builder setAction(Action value) {
                message.values.put(2, value);
                return this;
            }

            public Builder setData(Any value) {
                message.values.put(3, value);
                return this;
            }

            public ProtocolMsg build() {
                ProtocolMsg built = new ProtocolMsg();
                built.values.putAll(message.values);
                return built;
            }
        }
    }
}
