// Stand-in for xuenuo.google.protobuf.MessageLite, a relocated copy of protobuf's MessageLite: a message that can
// write itself in the protobuf wire format. The wire format is handled by the served com.google.protobuf.
package xuenuo.google.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public interface MessageLite {

    void writeTo(CodedOutputStream output) throws IOException;

    default byte[] toByteArray() {
        try {
            ByteString.Output bytes = ByteString.newOutput();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            writeTo(out);
            out.flush();
            return bytes.toByteString().toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("serializing to a byte array threw an IOException", e);
        }
    }

    default ByteString toByteString() {
        return ByteString.copyFrom(toByteArray());
    }

    default int getSerializedSize() {
        return toByteArray().length;
    }
}
