// Part of the stand-in for the VPN management protocol (com.snowtech.communication.protocol, generated protobuf
// classes, not served): the common base of its messages. A message keeps its field values by field number and
// reads and writes them in the proto3 wire format through the served com.google.protobuf streams; fields at their
// default value are not written, unknown fields are skipped when reading.
package com.snowtech.communication.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import xuenuo.google.protobuf.Any;
import xuenuo.google.protobuf.MessageLite;

/**
 * Equality here is object identity, as equals and hashCode are not overridden; protobuf's
 * generated messages compare their field values.
 */
public abstract class ProtoMessage implements MessageLite {

    /**
     * A protocol enum value and its wire number.
     */
    public interface ProtoEnum {
        int getNumber();
    }

    enum Kind {STRING, INT32, INT64, BOOL, ENUM, MESSAGE, ANY, REPEATED_STRING, REPEATED_MESSAGE}

    static final class Field {
        final int number;
        final Kind kind;
        final IntFunction<? extends ProtoEnum> enumOf;
        final Supplier<? extends ProtoMessage> messageOf;

        private Field(int number, Kind kind, IntFunction<? extends ProtoEnum> enumOf,
                      Supplier<? extends ProtoMessage> messageOf) {
            this.number = number;
            this.kind = kind;
            this.enumOf = enumOf;
            this.messageOf = messageOf;
        }

        static Field of(int number, Kind kind) {
            return new Field(number, kind, null, null);
        }

        static Field ofEnum(int number, IntFunction<? extends ProtoEnum> enumOf) {
            return new Field(number, Kind.ENUM, enumOf, null);
        }

        static Field ofMessage(int number, Kind kind, Supplier<? extends ProtoMessage> messageOf) {
            return new Field(number, kind, null, messageOf);
        }
    }

    final Map<Integer, Object> values = new HashMap<>();

    abstract Field[] fields();

    String string(int number) {
        Object v = values.get(number);
        return v == null ? "" : (String) v;
    }

    int int32(int number) {
        Object v = values.get(number);
        return v == null ? 0 : (Integer) v;
    }

    long int64(int number) {
        Object v = values.get(number);
        return v == null ? 0L : (Long) v;
    }

    boolean bool(int number) {
        Object v = values.get(number);
        return v != null && (Boolean) v;
    }

    @SuppressWarnings("unchecked")
    <E extends ProtoEnum> E enumValue(int number, E defaultValue) {
        Object v = values.get(number);
        return v == null ? defaultValue : (E) v;
    }

    @SuppressWarnings("unchecked")
    <M> M message(int number) {
        return (M) values.get(number);
    }

    @SuppressWarnings("unchecked")
    <T> List<T> list(int number) {
        Object v = values.get(number);
        return v == null ? Collections.emptyList() : Collections.unmodifiableList((List<T>) v);
    }

    @SuppressWarnings("unchecked")
    void add(int number, Object value) {
        ((List<Object>) values.computeIfAbsent(number, k -> new ArrayList<>())).add(value);
    }

    @Override
    public void writeTo(CodedOutputStream out) throws IOException {
        for (Field f : fields()) {
            Object v = values.get(f.number);
            if (v == null) {
                continue;
            }
            switch (f.kind) {
                case STRING:
                    if (!((String) v).isEmpty()) {
                        out.writeString(f.number, (String) v);
                    }
                    break;
                case INT32:
                    if ((Integer) v != 0) {
                        out.writeInt32(f.number, (Integer) v);
                    }
                    break;
                case INT64:
                    if ((Long) v != 0L) {
                        out.writeInt64(f.number, (Long) v);
                    }
                    break;
                case BOOL:
                    if ((Boolean) v) {
                        out.writeBool(f.number, true);
                    }
                    break;
                case ENUM:
                    if (((ProtoEnum) v).getNumber() != 0) {
                        out.writeEnum(f.number, ((ProtoEnum) v).getNumber());
                    }
                    break;
                case MESSAGE:
                case ANY:
                    out.writeBytes(f.number, ((MessageLite) v).toByteString());
                    break;
                case REPEATED_STRING:
                    for (Object s : (List<?>) v) {
                        out.writeString(f.number, (String) s);
                    }
                    break;
                case REPEATED_MESSAGE:
                    for (Object m : (List<?>) v) {
                        out.writeBytes(f.number, ((MessageLite) m).toByteString());
                    }
                    break;
                default:
                    throw new IllegalStateException(f.kind.name());
            }
        }
    }

    static <T extends ProtoMessage> T parse(T message, ByteString bytes) throws InvalidProtocolBufferException {
        try {
            CodedInputStream in = bytes.newCodedInput();
            Field[] fields = message.fields();
            for (int tag; (tag = in.readTag()) != 0; ) {
                int number = WireFormat.getTagFieldNumber(tag);
                Field field = null;
                for (Field f : fields) {
                    if (f.number == number) {
                        field = f;
                        break;
                    }
                }
                // Unknown fields are dropped here, so writeTo never emits them again;
                // protobuf-java's proto3 messages keep them and write them back.
                if (field == null) {
                    if (!in.skipField(tag)) {
                        break;
                    }
                    continue;
                }
                // The tag's wire type is not checked against the field's kind here; protobuf's
                // generated parsers treat a known number that arrives with another wire type as an
                // unknown field.
                switch (field.kind) {
                    case STRING:
                        message.values.put(number, in.readStringRequireUtf8());
                        break;
                    case INT32:
                        message.values.put(number, in.readInt32());
                        break;
                    case INT64:
                        message.values.put(number, in.readInt64());
                        break;
                    case BOOL:
                        message.values.put(number, in.readBool());
                        break;
                    case ENUM:
                        // Only what enumOf returns is stored, so an unknown number is lost; proto3
                        // generated messages keep the raw number and write it back.
                        message.values.put(number, field.enumOf.apply(in.readEnum()));
                        break;
                    case MESSAGE:
                        message.values.put(number, parse(field.messageOf.get(), in.readBytes()));
                        break;
                    case ANY:
                        message.values.put(number, Any.parseFrom(in.readBytes()));
                        break;
                    case REPEATED_STRING:
                        message.add(number, in.readStringRequireUtf8());
                        break;
                    case REPEATED_MESSAGE:
                        message.add(number, parse(field.messageOf.get(), in.readBytes()));
                        break;
                    default:
                        throw new IllegalStateException(field.kind.name());
                }
            }
            return message;
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
    }

    @Override
    public String toString() {
        // Prints the class name and the map of field numbers to values; protobuf's generated
        // messages print their fields by name.
        return getClass().getSimpleName() + values;
    }
}
