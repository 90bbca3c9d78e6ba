// Stand-in for xuenuo.google.protobuf.Any, a relocated copy of protobuf's Any: a message of any type, packed as
// its type URL and its bytes (fields 1 and 2). The bytes are read back by the target class's static
// parseFrom(ByteString).
package xuenuo.google.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public final class Any implements MessageLite {

    private static final String TYPE_URL_PREFIX = "type.googleapis.com/";

    private final String typeUrl;
    private final ByteString value;

    private Any(String typeUrl, ByteString value) {
        this.typeUrl = typeUrl;
        this.value = value;
    }

    private static final Any DEFAULT_INSTANCE = new Any("", ByteString.EMPTY);

    /**
     * The empty Any, holding no message.
     */
    public static Any getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static <T extends MessageLite> Any pack(T message) {
        // The type name comes from the Java class name here, whereas protobuf's Any.pack uses the
        // message's proto full name, so the two URLs can differ.
        return new Any(TYPE_URL_PREFIX + typeName(message.getClass()), message.toByteString());
    }

    /**
     * The message's type name: its class name with nested classes joined by dots.
     */
    private static String typeName(Class<?> clazz) {
        return clazz.getName().replace('$', '.');
    }

    public String getTypeUrl() {
        return typeUrl;
    }

    public ByteString getValue() {
        return value;
    }

    public <T extends MessageLite> boolean is(Class<T> clazz) {
        // This needs the exact type.googleapis.com/ prefix, whereas protobuf's Any.is compares
        // only the name after the last slash.
        return typeUrl.equals(TYPE_URL_PREFIX + typeName(clazz));
    }

    public <T extends MessageLite> T unpack(Class<T> clazz) throws InvalidProtocolBufferException {
        if (!is(clazz)) {
            throw new InvalidProtocolBufferException("Type of the Any message does not match the given class.");
        }
        try {
            return clazz.cast(clazz.getMethod("parseFrom", ByteString.class).invoke(null, value));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof InvalidProtocolBufferException) {
                throw (InvalidProtocolBufferException) e.getCause();
            }
            throw new InvalidProtocolBufferException(e.getCause() + "");
        } catch (ReflectiveOperationException e) {
            throw new InvalidProtocolBufferException(clazz.getName() + " has no parseFrom(ByteString)");
        }
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!typeUrl.isEmpty()) {
            output.writeString(1, typeUrl);
        }
        if (!value.isEmpty()) {
            output.writeBytes(2, value);
        }
    }

    public static Any parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
        try {
            CodedInputStream in = bytes.newCodedInput();
            String typeUrl = "";
            ByteString value = ByteString.EMPTY;
            for (int tag; (tag = in.readTag()) != 0; ) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1:
                        typeUrl = in.readStringRequireUtf8();
                        break;
                    case 2:
                        value = in.readBytes();
                        break;
                    default:
                        // Unknown fields are skipped and dropped here, whereas protobuf keeps
                        // them.
                        if (!in.skipField(tag)) {
                            return new Any(typeUrl, value);
                        }
                        break;
                }
            }
            return new Any(typeUrl, value);
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
    }
}
